/*
 * Drives the main screen through Robolectric: each test sets an account with Flow.account, seeds
 * messages through the store helper at the end, launches MainActivity and checks what its list,
 * toolbar, drawer, dialogs and started intents show. Moves between screens are followed with
 * Flow.next, and background loads are awaited with Flow.waitUntil rather than assumed finished.
 * The crash test goes through the process-wide uncaught exception handler that PlatformMessenger
 * installs, then clears the exception it records so the test can end without failing on it.
 * MediaTest and NotificationTest reuse the same store helper to seed their messages.
 */
package org.garlavio.messenger;

import static org.garlavio.messenger.support.Flow.account;
import static org.garlavio.messenger.support.Flow.launch;
import static org.garlavio.messenger.support.Flow.lastToast;
import static org.garlavio.messenger.support.Flow.next;
import static org.garlavio.messenger.support.Flow.openDrawerItem;
import static org.garlavio.messenger.support.Flow.text;
import static org.garlavio.messenger.support.Flow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import app.data.ContactDao;
import app.data.Message;
import app.data.MessageStore;
import app.helper.ConnectionManager;

import org.garlavio.messenger.about.AboutActivity;
import org.garlavio.messenger.chat.ChatActivity;
import org.garlavio.messenger.contact.ContactListActivity;
import org.garlavio.messenger.settings.SettingsActivity;
import org.garlavio.messenger.support.CrashInfoActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** One row per chat, newest first, with preview and badge; reloads on a new message. */
    @Test
    public void conversationList() throws Exception {
        account("A23456789B");
        ContactDao.getInstance().addContact("B23456789C", "Bob");
        ContactDao.getInstance().addContact("C23456789D", "Carol");
        // Bob gets 120 messages timed 1000 to 1119, so his newest is "text 119" at 1119; Carol's
        // single image at 5000 is later, which puts her row first.
        for (int i = 0; i < 120; i++) {
            store("B23456789C", "B23456789C." + i, "text " + i, Message.AttachmentType.NONE, 1000 + i);
        }
        // Carol's message has no body, only an image attachment, so her preview must come from the
        // string for the image attachment type.
        store("C23456789D", "C23456789D.1", null, Message.AttachmentType.IMAGE, 5000);
        MainActivity main = (MainActivity) launch();
        ListView rows = main.findViewById(R.id.conv_lv);
        // The adapter fills in the background; the list has one row per contact, so it holds two
        // rows, not one per message.
        waitUntil(() -> rows.getAdapter().getCount() == 2);
        View carol = rows.getAdapter().getView(0, null, rows);
        assertEquals("Carol", ((TextView) carol.findViewById(R.id.text_contact_name)).getText().toString());
        assertEquals(main.getString(R.string.chat_attm_image), ((TextView) carol.findViewById(R.id.text_chat_info)).getText().toString());
        // The icon shows the first letter of the contact's name, here "C" from "Carol".
        assertEquals("C", ((TextView) carol.findViewById(R.id.text_contact_icon)).getText().toString());
        View bob = rows.getAdapter().getView(1, null, rows);
        assertEquals("text 119", ((TextView) bob.findViewById(R.id.text_chat_info)).getText().toString());
        // Bob has 120 stored messages but the badge must read "99", so the count is expected to
        // stop at that value.
        assertEquals("99", ((TextView) bob.findViewById(R.id.text_contact_unread)).getText().toString());

        // At 9000 this message is later than Carol's 5000, so once the broadcast makes the list
        // reload, Bob's row must move to position 0.
        Message newest = store("B23456789C", "B23456789C.new", "newest", Message.AttachmentType.NONE, 9000);
        ConnectionManager.broadcastNewMessage(main, newest);
        waitUntil(() -> "Bob".equals(((TextView) rows.getAdapter().getView(0, null, rows)
                .findViewById(R.id.text_contact_name)).getText().toString()));

        // Tapping the top row, which is now Bob's, must open the chat with his id.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ChatActivity chat = next(main, ChatActivity.class);
        assertEquals("B23456789C", chat.getContactId());
    }

    /** The toolbar's status, settings and legal entries, and the drawer's other entries. */
    @Test
    public void toolbarAndDrawer() throws Exception {
        account("A23456789B");
        MainActivity main = (MainActivity) launch();
        assertEquals("A23456789B", ((TextView) ((com.google.android.material.navigation.NavigationView)
                main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.text_account_id)).getText().toString());
        // No connection is made in this test and each process starts DISCONNECTED, so the status
        // entry toasts the disconnected string.
        shadowOf(main).clickMenuItem(R.id.action_status);
        assertEquals(main.getString(R.string.server_disconnected), lastToast());
        shadowOf(main).clickMenuItem(R.id.action_settings);
        next(main, SettingsActivity.class);

        openDrawerItem(main, R.id.nav_contacts, ContactListActivity.class);
        openDrawerItem(main, R.id.nav_settings, SettingsActivity.class);
        openDrawerItem(main, R.id.nav_about, AboutActivity.class);
        ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().performIdentifierAction(R.id.nav_privacy, 0);
        // The privacy entry starts no screen of the app but an ACTION_VIEW intent on the privacy
        // URL, which is read back here.
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(main.getString(R.string.legal_privacy_url), privacy.getDataString());
    }

    /** The legal dialog: the privacy link, the app's information, and OK. */
    @Test
    public void legalDialog() throws Exception {
        account("A23456789B");
        MainActivity main = (MainActivity) launch();
        shadowOf(main).clickMenuItem(R.id.action_legal);
        // The legal menu entry shows a dialog, and the newest dialog Robolectric recorded is that
        // one.
        Dialog legal = ShadowDialog.getLatestDialog();
        legal.findViewById(R.id.button_legal_privacy).performClick();
        // The dialog's privacy button sends the same kind of view intent as the drawer entry.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        legal.findViewById(R.id.button_legal_info).performClick();
        next(main, AboutActivity.class);
        ((AlertDialog) legal).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The AlertDialog button posts its dismissal to the main looper, so the looper is drained
        // before the test checks that the dialog is gone.
        ShadowLooper.idleMainLooper();
        assertTrue(!legal.isShowing());
    }

    /** About lists version, server and author, and its back arrow leads to the main screen. */
    @Test
    public void about() {
        // About is built on its own rather than reached through MainActivity, so only its list and
        // its declared parent are checked.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ListView entries = about.findViewById(R.id.listview_about);
        assertEquals(3, entries.getAdapter().getCount());
        View version = entries.getAdapter().getView(0, null, entries);
        assertEquals(about.getString(R.string.about_version), ((TextView) version.findViewById(R.id.text_about_header)).getText().toString());
        // The back arrow leads to the parent activity, so checking the class in the parent intent
        // covers where it goes.
        assertEquals(MainActivity.class.getName(), about.getSupportParentActivityIntent().getComponent().getClassName());
    }

    /** Notification and error intents: the summary tap marks messages notified; two dialogs. */
    @Test
    public void intentsIntoMain() throws Exception {
        account("A23456789B");
        ContactDao.getInstance().addContact("B23456789C", "Bob");
        Message message = store("B23456789C", "B23456789C.1", "hi", Message.AttachmentType.NONE, 1000);
        // The summary intent carries the message id, and MainActivity must mark the messages
        // notified, which leaves the unnotified list empty.
        Intent summary = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction("org.garlavio.messenger.ACTION_GROUP_SUMMARY_CLICKED")
                .putExtra("INTENT_EXTRA_MESSAGE_ID", message.id);
        Robolectric.buildActivity(MainActivity.class, summary).setup();
        waitUntil(() -> MessageStore.getInstance().getUnnotifiedMessages().isEmpty());

        // Each pair maps an error action to the name of the string its dialog must show;
        // getIdentifier resolves that name to the resource at run time.
        for (String[] error : new String[][]{{"org.garlavio.messenger.ACTION_LOGIN_FAILURE", "err_login"},
                {"org.garlavio.messenger.ACTION_OLD_VERSION", "err_old_protocol"}}) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(error[0])).setup().get();
            // The dialog's message text sits in the platform's android.R.id.message view.
            TextView shown = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(main.getString(main.getResources().getIdentifier(error[1], "string", main.getPackageName())),
                    shown.getText().toString());
        }
    }

    /** An uncaught exception opens the crash screen with its title and stack trace. */
    @Test
    public void crashOpensCrashScreen() throws Exception {
        // The default handler is the wrapper that PlatformMessenger.onCreate installs. It prints
        // the stack trace, records the exception in crash, then calls the app's own handler and
        // swallows the ProcessEnded thrown once the process is killed.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("broken"));
        // The app's handler ends the process, and Robolectric records this as a kill of this pid.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // afterTest fails any test that leaves crash set, so the deliberate crash is cleared here.
        PlatformMessenger.crash = null; // this test's own
        // The crash screen is started from the application context, so its intent is read from the
        // application's shadow and not from an activity's.
        Intent crash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        CrashInfoActivity info = Robolectric.buildActivity(CrashInfoActivity.class, crash).setup().get();
        assertEquals("IllegalStateException", text(info, R.id.text_crash_title));
        // The detail view holds the stack trace, which includes the exception's message.
        assertTrue(text(info, R.id.text_crash_detail).contains("broken"));
        info.findViewById(R.id.button_ok).performClick();
        assertTrue(info.isFinishing());
    }

    /**
     * Seeds one message for contact with the given ident, body, attachment type and time, setting
     * both sendTime and fallbackTimestamp to time and flags to 1. It inserts the message and
     * returns it, so callers can use its id, as the summary intent in intentsIntoMain does.
     */
    static Message store(String contact, String id, String text, Message.AttachmentType type, long time) {
        Message message = new Message(contact);
        message.ident = id;
        message.body = text;
        message.attachmentType = type;
        message.flags = 1;
        message.sendTime = time;
        message.fallbackTimestamp = time;
        MessageStore.getInstance().insertMessage(message);
        return message;
    }
}
