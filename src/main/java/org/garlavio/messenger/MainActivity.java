/*
 * Hosts the conversation list with a navigation drawer and a toolbar status icon. Chat loading
 * runs one LoadConversationsTask at a time: loadChats starts it, onChatsLoaded fills the adapter
 * and clears loadTask, and requests that arrive meanwhile are counted in pendingReloads and
 * replayed once. Connection state is cached in connectionState; the listener and onResume update
 * it and invalidate the menu, so onPrepareOptionsMenu redraws the icon. Incoming intents, at
 * creation or via onNewIntent, go through handleIntentAction.
 */
package org.garlavio.messenger;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import app.ui.handlers.ConversationClickListener;
import app.ui.handlers.StartContactPickerListener;
import app.chat.list.ConversationAdapter;
import app.chat.list.LoadConversationsTask;
import app.chat.list.MessageReceiver;
import app.data.ChatSummary;
import app.helper.AppUtils;
import app.helper.ConnectionManager;
import app.helper.ConnectionManager.ConnectionListener;
import app.helper.ConnectionManager.ConnectionState;
import app.helper.TrimMessagesTask;
import app.lock.AppLockManager;
import app.ui.BaseActivity;

import java.util.List;

import org.garlavio.messenger.about.AboutActivity;
import org.garlavio.messenger.account.AccountInfoActivity;
import org.garlavio.messenger.chat.ChatActivity;
import org.garlavio.messenger.contact.ContactListActivity;
import org.garlavio.messenger.settings.SettingsActivity;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    public ConversationAdapter chatAdapter;
    public NavigationView navigationView;
    public TextView accountIdText;
    public LoadConversationsTask loadTask;
    /**
     * Reload requests made while a load was running; reset to 0 whenever a new load starts.
     */
    public int pendingReloads;
    public MenuItem lockItem;
    public MessageReceiver messageReceiver;
    public ListView chatList;
    /**
     * Mirrors ConnectionManager's state and picks the toolbar icon and status toast; starts
     * DISCONNECTED until onResume or the listener reports otherwise.
     */
    public ConnectionState connectionState = ConnectionState.DISCONNECTED;

    public ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void onStateChanged(ConnectionState state) {
            // Only a real change invalidates the menu, which avoids rebuilding it for repeated
            // notifications of the same state.
            if (MainActivity.this.connectionState != state) {
                MainActivity.this.connectionState = state;

                invalidateOptionsMenu();
            }
        }
    };

    public static void startChat(MainActivity ctx, String id, String name) {
        ctx.startChat(id, name);
    }

    /**
     * Replaces the adapter contents wholesale, then clears loadTask so loadChats is no longer
     * blocked. If requestReload was called during the load, one more load runs now.
     */
    public void onChatsLoaded(List<ChatSummary> results) {
        chatAdapter.clear();
        chatAdapter.addAll(results);
        chatAdapter.notifyDataSetChanged();

        // Must be cleared before the pendingReloads check, or loadChats would see a running task
        // and return without reloading.
        loadTask = null;

        if (pendingReloads > 0) {
            loadChats();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 with RESULT_OK is handled. Its CONTACT_ID and CONTACT_NAME extras
        // are forwarded to startChat, which resends them under the EXTRA_ keys.
        if (requestCode != 1)
            return;
        else if (resultCode != Activity.RESULT_OK)
            return;

        String id = data.getStringExtra("CONTACT_ID");
        String name = data.getStringExtra("CONTACT_NAME");

        this.startChat(id, name);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        // If relaunchAsRoot finished this instance, the isFinishing check below skips all view
        // setup.
        this.relaunchAsRoot();

        if (isFinishing())
            return;

        this.setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        // Syncs the hamburger icon with the drawer's current open or closed state.
        toggle.syncState();

        this.navigationView = findViewById(R.id.nav_view);

        View headerView = navigationView.getHeaderView(0);
        this.accountIdText = headerView.findViewById(R.id.text_account_id);

        Menu menu = navigationView.getMenu();
        this.lockItem = menu.findItem(R.id.nav_lock);

        this.chatAdapter = new ConversationAdapter(this, R.layout.item_chatlist_row);

        this.chatList = findViewById(R.id.conv_lv);

        this.chatList.setAdapter(chatAdapter);

        this.accountIdText.setText(Messenger.getAccountName());
        // The first load runs here; later loads come from onRestart and requestReload.
        this.loadChats();

        this.navigationView.setNavigationItemSelectedListener(this);
        this.chatList.setOnItemClickListener(new ConversationClickListener(this));

        FloatingActionButton fab = findViewById(R.id.fab);

        fab.setOnClickListener(new StartContactPickerListener(this));

        // Handles the action of the intent that launched this activity; later intents arrive
        // through onNewIntent.
        this.handleIntentAction(this.getIntent());
    }

    @Override
    public void onDestroy() {
        // Clears the running task's reference to this activity before it is destroyed.
        if (loadTask != null)
            loadTask.activity = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_legal:
                AppUtils.showLegalDialog(this);
                return true;
            case R.id.action_status:
                int message;

                // Only CONNECTED and DISCONNECTED show a toast; any other state consumes the click
                // without feedback.
                switch (connectionState) {
                    case CONNECTED:
                        message = R.string.server_connected;
                        break;
                    case DISCONNECTED:
                        message = R.string.server_disconnected;
                        break;
                    default:
                        return true;
                }

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem statusItem = menu.findItem(R.id.action_status);
        // 0 marks "no icon for this state", leaving the item's current icon unchanged.
        int drawableId = 0;

        switch (connectionState) {
            case CONNECTED:
                drawableId = R.drawable.ic_client_connected;
                break;
            case DISCONNECTED:
                drawableId = R.drawable.ic_client_disconnected;
                break;
        }

        if (drawableId != 0)
            statusItem.setIcon(drawableId);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The lock entry is shown only while an app lock is armed.
        lockItem.setVisible(Messenger.getLockManager().isAppLockArmed());

        // The listener is only registered between onStart and onStop, so changes during that gap
        // are picked up here.
        ConnectionState state = ConnectionManager.getState();
        boolean changed = connectionState != state;

        connectionState = state;

        if (changed)
            invalidateOptionsMenu();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fresh receiver per start; onStop unregisters it and drops the reference, keeping
        // registration paired with the visible lifetime.
        this.messageReceiver = new MessageReceiver(this);

        IntentFilter filter = new IntentFilter();

        filter.addAction("org.garlavio.messenger.ACTION_NEW_MESSAGE");

        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, filter);
        ConnectionManager.addListener(connectionListener);
    }

    @Override
    public void onStop() {
        // Unregisters in reverse order of onStart so no listener or receiver outlives the stopped
        // activity.
        ConnectionManager.removeListener(connectionListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);

        messageReceiver = null;

        super.onStop();
    }

    public final void handleIntentAction(Intent intent) {
        String action = intent.getAction();

        // Plain launches carry no action and need no handling.
        if (action == null)
            return;

        long messageId;

        switch (action) {
            case "org.garlavio.messenger.ACTION_GROUP_SUMMARY_CLICKED":
                // A missing extra yields 0, which is still passed to TrimMessagesTask.
                messageId = intent.getLongExtra("INTENT_EXTRA_MESSAGE_ID", 0L);

                // Runs on the shared thread pool, so it is not queued behind other AsyncTasks on
                // the default serial executor.
                new TrimMessagesTask(messageId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case "org.garlavio.messenger.ACTION_LOGIN_FAILURE":
                AppUtils.showTitledDialog(this, R.string.err_login_title, this.getString(
                        R.string.err_login));
                break;

            case "org.garlavio.messenger.ACTION_OLD_VERSION":
                AppUtils.showTitledDialog(this, R.string.err_old_protocol_title, this.getString(
                        R.string.err_old_protocol));
                break;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        this.handleIntentAction(intent);
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // Returning from another screen may leave the list stale, so it is reloaded.
        this.loadChats();
    }

    public final void loadChats() {
        // At most one load runs at a time; callers that need a reload after it should use
        // requestReload so the request is counted.
        if (loadTask != null)
            return;

        pendingReloads = 0;
        loadTask = new LoadConversationsTask(this);
        loadTask.execute();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.nav_contacts:
                intent = new Intent(this, ContactListActivity.class);

                startActivity(intent);
                break;
            case R.id.nav_profile:
                intent = new Intent(this, AccountInfoActivity.class);

                startActivity(intent);
                break;
            case R.id.nav_privacy:
                AppUtils.openLink(this, this.getString(R.string.legal_privacy_url));
                break;
            case R.id.nav_legal:
                AppUtils.showLegalDialog(this);
                break;
            case R.id.nav_lock:
                AppLockManager session = Messenger.getLockManager();

                // Locks the app and then closes this screen. On Lollipop and later,
                // finishAndRemoveTask also removes the task from recents.
                session.setAppLocked(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAndRemoveTask();
                } else {
                    finish();
                }
                break;
            case R.id.nav_settings:
                intent = new Intent(this, SettingsActivity.class);

                startActivity(intent);
                break;
            case R.id.nav_about:
                intent = new Intent(this, AboutActivity.class);

                startActivity(intent);
                break;
        }

        // The drawer closes after every item, including unmatched ones, and true marks the item as
        // handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    public final void startChat(String id, String name) {
        Intent intent = new Intent(this, ChatActivity.class);

        intent.putExtra("EXTRA_CONTACT_ID", id);
        intent.putExtra("EXTRA_CONTACT_NAME", name);

        this.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    /**
     * Counting first makes the request survive a running load. For example, two calls during one
     * load leave pendingReloads at 2; onChatsLoaded then starts one more load, which resets it to
     * 0.
     */
    public void requestReload() {
        pendingReloads++;

        this.loadChats();
    }
}
