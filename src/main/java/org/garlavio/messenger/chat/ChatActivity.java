/*
 * Shows one contact's conversation: it loads messages through background tasks into a
 * ChatMessageAdapter, merges changes from local broadcasts into that list, and composes outgoing
 * messages from typed text plus at most one pending attachment. The contact comes from the launch
 * intent, and onNewIntent swaps it after clearing what was shown. onStart registers for broadcasts
 * and requests messages; onStop releases the token and unregisters. One static ExoPlayer is shared
 * by message rows and the attachment preview, and lastPlayerId records which view holds it. The
 * contact screen and attachment export return through onActivityResult with codes 1 and 2, and a
 * failed send reports back through dispatchTaskResult with code 1.
 */
package org.garlavio.messenger.chat;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Clock;

import app.chat.attachment.AttachmentUtils;
import app.chat.attachment.ChatAttachClickListener;
import app.chat.attachment.ChatAttachmentInfo;
import app.chat.attachment.ChatAttachmentSelection;
import app.chat.attachment.ChatAttachmentViewHolder;
import app.chat.attachment.ChatAttachmentPreview;
import app.chat.attachment.ChatInputWatcher;
import app.chat.attachment.ChatMessageAdapter;
import app.chat.attachment.ChatMessageReceiver;
import app.chat.attachment.ConfirmExportListener;
import app.chat.attachment.DeleteMessageTask;
import app.chat.attachment.ExportAttachmentTask;
import app.chat.attachment.LoadMessagesTask;
import app.chat.attachment.SendMessageTask;
import app.crypto.protocol.CryptoUtil;
import app.data.Contact;
import app.data.Message;
import app.helper.AppUtils;
import app.helper.ClearTimestampTask;
import app.helper.MarkContactReadTask;
import app.ui.TaskResult;
import app.ui.ThemedActivity;
import app.widgets.IndexedList;
import app.widgets.image.ImageSource;
import app.attachment.AttachmentDataImpl;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.R;
import org.garlavio.messenger.contact.ContactInfoActivity;

public class ChatActivity extends ThemedActivity {

    /**
     * One player held statically, so it outlives a single activity instance and is shared by every
     * message row and the attachment preview; getOrCreatePlayer creates it and stopPlayer releases
     * it and sets it to null.
     */
    public static SimpleExoPlayer sharedPlayer;
    /**
     * Item id of the view the shared player was last handed to: a positive value is a message row
     * id, -2 is the attachment preview, and -1 means none, which stopPlayer restores.
     */
    public static long lastPlayerId = -1;

    public RecyclerView messageList;
    public ChatAttachmentPreview attachmentPreview;
    public EditText messageInput;
    public ImageButton sendButton;

    /**
     * The attachment being composed; it is replaced by setAttachment, reset after sending, and
     * saved under ATTM_INFO so it survives recreation.
     */
    public ChatAttachmentInfo pendingAttachment = new ChatAttachmentInfo();
    public ChatAttachmentSelection attachmentPanel;
    public ChatMessageAdapter messageAdapter;

    public ChatMessageReceiver contactNameReceiver;
    /**
     * Token from Messenger.setPendingTarget in onStart, handed back through releaseToken in
     * onStop.
     */
    public int messengerListenerId;
    public String contactId;
    public String contactName;

    /**
     * Raised only while clearInput empties the input, so a text watcher checking it can tell that
     * change apart from typing.
     */
    public boolean suppressTextWatcher;
    /**
     * Message whose attachment awaits a document destination; set just before request 2 is started
     * and taken back in onActivityResult.
     */
    public Message pendingExportMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Sets contactId and contactName from the launch intent, along with the title and theme
        // colour; onStart and the contact checks on incoming messages use contactId.
        loadContact();

        messageList = (RecyclerView) findViewById(R.id.chat_messages);
        messageInput = (EditText) findViewById(R.id.edit_chat_input);
        sendButton = (ImageButton) findViewById(R.id.conv_send);

        // Starts empty; messages are filled in later through setMessages and the add and remove
        // methods below.
        messageAdapter = new ChatMessageAdapter(this, Collections.<Message>emptyList());
        messageList.setAdapter(messageAdapter);

        attachmentPanel = new ChatAttachmentSelection(this);
        attachmentPreview = new ChatAttachmentPreview(this);
        // Send starts disabled because nothing is typed or attached yet; updateSendState turns it
        // on once there is something to send.
        setSendEnabled(false);

        messageInput.addTextChangedListener(new ChatInputWatcher(this));

        sendButton.setOnClickListener(new ChatAttachClickListener(this));

        // Runs last, after the panel and preview exist, because shared images, video, audio and
        // files are handed straight to attachmentPanel.
        handleIncomingIntent();
    }

    public final void loadContact() {
        Intent intent = getIntent();

        contactId = intent.getStringExtra("EXTRA_CONTACT_ID");
        contactName = intent.getStringExtra("EXTRA_CONTACT_NAME");
        setTitle(contactName);
        // The theme colour is taken from Contact.colorFor of the contact id.
        applyDayThemeColor(Contact.colorFor(contactId));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which loadContact and
        // handleIncomingIntent both read.
        setIntent(intent);
        // Everything shown for the previous contact is dropped before the new one is loaded:
        // listed messages, preview, pending attachment with its temp file, and typed text.
        messageAdapter.clearMessages();

        attachmentPreview.reset();
        clearAttachment();
        clearInput();
        setSendEnabled(false);

        loadContact();
        handleIncomingIntent();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers this contact as the pending target; the returned id is released in onStop.
        messengerListenerId = Messenger.setPendingTarget(contactId);
        new MarkContactReadTask(contactId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        contactNameReceiver = new ChatMessageReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("org.garlavio.messenger.ACTION_NEW_MESSAGE");
        filter.addAction("org.garlavio.messenger.ACTION_NEW_ATTACHMENT");
        filter.addAction("org.garlavio.messenger.ACTION_CHANGED_MESSAGE");
        filter.addAction("org.garlavio.messenger.ACTION_DELETED_MESSAGE");
        filter.addAction("org.garlavio.messenger.ACTION_ATTACHMENT_PROGRESS");
        filter.addAction("org.garlavio.messenger.ACTION_UNKNOWN_CONTACT");
        LocalBroadcastManager.getInstance(this).registerReceiver(contactNameReceiver, filter);

        // Picks the id passed to LoadMessagesTask by walking the listed messages newest first.
        // Outgoing messages raise afterId to the largest id seen; an incoming message that is not
        // deleted resets it to 0; the first incoming deleted message ends the walk, keeping
        // afterId if it is positive and otherwise taking that message's id. Example: ids 4
        // (incoming, deleted) then 6 (outgoing) yield 6; ids 5 (incoming) then 7 and 8 (outgoing)
        // yield 0. An empty list also yields 0.
        long afterId = 0;
        for (int i = messageAdapter.messages.size() - 1; i >= 0; i--) {
            Message m = messageAdapter.messages.get(i);
            if (m.isOutgoing()) {
                if (m.id > afterId) {
                    afterId = m.id;
                }
            } else {
                if (m.isDeleted()) {
                    if (afterId > 0) {
                        break;
                    } else {
                        afterId = m.id;
                        break;
                    }
                }
                afterId = 0;
            }
        }

        // Passes afterId and a count of 100; the show-all menu item instead clears the list and
        // passes 0 and 0.
        new LoadMessagesTask(this, afterId, 100).execute(contactId);
    }

    @Override
    public void onStop() {
        Messenger.releaseToken(messengerListenerId);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(contactNameReceiver);

        // The shared player is only paused here; it is stopped and released by stopPlayer, which
        // onDestroy calls when the activity finishes.
        if (sharedPlayer != null) {
            sharedPlayer.setPlayWhenReady(false);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(contactNameReceiver);
        // Only when finishing is the static player released and the pending attachment's temp file
        // deleted; on a recreation the player stays in the static field and the attachment is
        // carried by the saved state.
        if (isFinishing()) {

            stopPlayer();
            clearAttachment();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Falls through to the superclass only when up navigation did not handle the item.
                if (onSupportNavigateUp()) {
                    return true;
                }
                break;
            case R.id.menu_contact_info:
                Intent intent = new Intent(this, ContactInfoActivity.class);
                intent.putExtra("CONTACT_ID", contactId);
                intent.putExtra("CONTACT_NAME", contactName);
                // Request code 1; onActivityResult reads the possibly edited name from the result.
                startActivityForResult(intent, 1);
                return true;
            case R.id.menu_delete_messages:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.dialog_title_confirmation);
                builder.setMessage(R.string.chat_confirm_delete_messages);
                // Confirming runs ConfirmExportListener; the negative button only closes the
                // dialog.
                builder.setPositiveButton(android.R.string.yes, new ConfirmExportListener(this));
                builder.setNegativeButton(android.R.string.no, null);
                builder.show();
                return true;
            case R.id.menu_show_all_messages:
                messageAdapter.clearMessages();
                new LoadMessagesTask(this, 0L, 0).execute(contactId);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // ContactInfoActivity finished
                if (resultCode == Activity.RESULT_OK) {
                    // Only an OK result changes the title; a cancelled contact screen keeps the
                    // current name.
                    contactName = data.getStringExtra("CONTACT_NAME");
                    setTitle(contactName);
                }
                break;
            case 2:
                // Attachment export
                Message msg = pendingExportMessage;
                pendingExportMessage = null;

                if (resultCode == Activity.RESULT_OK) {
                    // An OK result without a destination URI is reported as an export failure and
                    // nothing is written.
                    if (data == null || data.getData() == null) {
                        Toast.makeText(this, R.string.chat_attm_export_failure,
                                Toast.LENGTH_LONG).show();
                        break;
                    }

                    // The message's attachment file is opened as an image source and
                    // ExportAttachmentTask runs with the chosen URI.
                    ImageSource source = AppUtils.getAttachmentSource(this,
                            msg.attachmentFile);
                    ExportAttachmentTask task = new ExportAttachmentTask(this, source);
                    task.execute(data.getData());
                }
                break;
            default:
                // Do nothing
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open option grid and only leaves the activity once it is hidden.
        if (attachmentPanel.optionGrid.getVisibility() == View.VISIBLE) {
            attachmentPanel.setOptionsVisible(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Take the item the context menu was opened for and clear the selection
        ChatMessageAdapter adapter = messageAdapter;
        // The adapter records which row opened the context menu; an out-of-range value such as -1
        // means no message is acted on and the item goes straight to the superclass. A valid
        // position is consumed and reset to -1.
        int selected = adapter.selectedPosition;
        Message m;
        if (selected >= 0 && selected < adapter.messages.size()) {
            m = adapter.messages.get(adapter.selectedPosition);
            adapter.selectedPosition = -1;
        } else {
            m = null;
        }
        if (m != null) {
            switch (item.getItemId()) {
                case R.id.menu_export:
                    exportMessage(m);
                    break;
                case R.id.menu_forward:
                    // A text message keeps its text in body, where sendMessage stores it.
                    // Attachments forward no text.
                    String text = (m.attachmentType == Message.AttachmentType.NONE) ?
                            m.body :
                            null;

                    Uri uri = null;
                    // Only a message with an attachment file gets a URI; a text message forwards
                    // with a null URI.
                    if (m.attachmentFile != null) {
                        uri = AppUtils.getAttachmentUri(this, m.attachmentFile);
                    }

                    String mimeType;
                    // The MIME type follows the attachment type; a type not listed here throws
                    // IllegalStateException.
                    switch (m.attachmentType) {
                        case NONE:
                            mimeType = "text/plain";
                            break;
                        case IMAGE:
                            mimeType = "image/jpeg";
                            break;
                        case VIDEO:
                            mimeType = "video/mp4";
                            break;
                        case AUDIO:
                            mimeType = "audio/mp4";
                            break;
                        case FILE:
                            mimeType = "application/octet-stream";
                            break;
                        default:
                            throw new IllegalStateException();
                    }

                    startActivity(AttachmentUtils.createForwardIntent(this, text, uri, mimeType));
                    break;
                case R.id.menu_view_details:
                    // A German-language default locale gets the MEDIUM date style and every other
                    // locale SHORT; the time part always uses MEDIUM.
                    Locale umlLocale = Locale.GERMAN;
                    Locale curLocale = Locale.getDefault();
                    int style = DateFormat.SHORT;
                    if (curLocale.getLanguage().equals(umlLocale.getLanguage())) {
                        style = DateFormat.MEDIUM;
                    }
                    DateFormat format = DateFormat.getDateTimeInstance(style, DateFormat.MEDIUM);

                    // Zero stands for an unknown time and formatDate shows it as a dash. The sent
                    // time is read only for outgoing or expiring messages, the received time only
                    // for outgoing or deleted ones.
                    long ackTime = 0;
                    if (m.isOutgoing() || m.isExpiring()) {
                        ackTime = m.sendTime;
                    }
                    long recvTime = 0;
                    if (m.isOutgoing() || m.isDeleted()) {
                        recvTime = m.fallbackTimestamp;
                    }

                    StringBuilder sb = new StringBuilder();
                    sb.append(getString(R.string.chat_message_details_sent));
                    sb.append(": ");
                    sb.append(formatDate(format, ackTime));
                    sb.append("\n");
                    sb.append(getString(R.string.chat_message_details_received));
                    sb.append(": ");
                    sb.append(formatDate(format, recvTime));
                    if (m.attachmentType != Message.AttachmentType.NONE) {
                        // Size stays -1 when the attachment has no metadata and is passed to
                        // formatFileSize as -1.
                        long size = -1;
                        if (m.attachmentMeta != null) {
                            size = ((AttachmentDataImpl) m.attachmentMeta).getLong("SI");
                        }
                        sb.append("\n");
                        sb.append(getString(R.string.chat_message_details_attachment));
                        sb.append(": ");
                        sb.append(AppUtils.formatFileSize(size));
                    }

                    AppUtils.showTitledDialog(this, R.string.chat_message_details_title,
                            sb.toString());
                    break;
                case R.id.menu_delete:
                    // Runs DeleteMessageTask with the message; the list itself is not changed
                    // here.
                    new DeleteMessageTask().execute(m);
                    break;
                case R.id.menu_clipboard_copy:
                    // The body is copied as plain text with an empty label, whatever the
                    // attachment type.
                    String clipText = m.body;
                    ClipboardManager cm = (ClipboardManager) getSystemService(
                            CLIPBOARD_SERVICE);
                    // Without a clipboard service nothing is copied and no error is shown.
                    if (cm == null) {
                        break;
                    }
                    ClipData cd = ClipData.newPlainText("", clipText);
                    cm.setPrimaryClip(cd);
                    break;
                default:
                    // Do nothing
            }
        }

        // The superclass is called even when an item was handled above.
        return super.onContextItemSelected(item);
    }

    public void onMessageUpdated(Message msg) {
        // Updates for other contacts or without a contact are ignored.
        if (msg.contact != null && msg.contact.equals(contactId)) {
            messageAdapter.addMessage(msg);
        }
    }

    public void showMessage(Message msg) {
        if (msg.contact != null && msg.contact.equals(contactId)) {
            int position;
            // Outgoing messages go through addMessage and also start a DeleteMessageTask. Incoming
            // ones are appended only if not already listed.
            if (msg.isOutgoing()) {
                position = messageAdapter.addMessage(msg);
                app.helper.DeleteMessageTask task = new app.helper.DeleteMessageTask(msg.id);
                task.contact = contactId;
                task.notify = !msg.hidden;
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                ChatMessageAdapter adapter = messageAdapter;
                // An incoming message already listed is only scrolled to. A new one is appended to
                // items directly and dirty is set instead of updating the index, then the new last
                // position is reported as inserted.
                position = adapter.messages.indexOfValue(msg);
                if (position < 0) {
                    IndexedList<Long, Message> list = adapter.messages;
                    list.items.add(msg);
                    list.dirty = true;
                    position = adapter.messages.size() - 1;
                    adapter.notifyItemInserted(position);
                }
            }
            // In both branches the list scrolls to the message's position.
            messageList.scrollToPosition(position);
        }
    }

    public void setMessageStatus(long messageId, int stateCode) {
        int index = messageAdapter.messages.indexOf(messageId);
        if (index >= 0) {
            // The state code is stored narrowed to a byte, so values above 127 wrap: 200 becomes
            // -56. The LOCK payload lets the adapter rebind only part of the row.
            messageAdapter.messages.get(index).retryCount = (byte) stateCode;
            messageAdapter.notifyItemChanged(index, ChatMessageAdapter.LOCK);
        }
    }

    public void removeMessage(Message msg) {
        ChatMessageAdapter adapter = messageAdapter;
        IndexedList<Long, Message> list = adapter.messages;
        // The position comes from the index entry for the message's key; when no entry exists
        // nothing is removed or notified.
        Object key = list.keyOf(msg);
        IndexedList.IndexEntry entry = (IndexedList.IndexEntry) list.getIndex().get(key);
        int position;
        if (entry != null) {
            position = entry.getPosition();
            list.items.remove(position);
            // Removing from items shifts later positions, so the index no longer matches and dirty
            // is set.
            list.dirty = true;
        } else {
            position = -1;
        }
        if (position >= 0) {
            adapter.notifyItemRemoved(position);
        }
    }

    public ChatAttachmentInfo getAttachment() {
        return pendingAttachment;
    }

    /**
     * Unlike clearAttachment, this also recomputes the send button state.
     */
    public void resetAttachment() {
        ChatAttachmentInfo info = getAttachment();
        info.deleteTempFile();
        info.reset();

        updateSendState();
    }

    public final void clearAttachment() {
        ChatAttachmentInfo info = pendingAttachment;
        info.deleteTempFile();
        info.reset();
    }

    public void setAttachment(ChatAttachmentInfo attachment) {
        // The previous attachment's temp file is deleted before it is replaced.
        pendingAttachment.deleteTempFile();
        pendingAttachment.reset();

        pendingAttachment = attachment;

        attachmentPreview.bind(getAttachment());
        // Send is enabled directly rather than through updateSendState, so an open panel selection
        // does not block it here.
        setSendEnabled(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both pending values are saved so a recreated activity can go on composing or finish an
        // export.
        outState.putParcelable("ATTM_INFO", pendingAttachment);
        outState.putParcelable("EXPORT_MESSAGE", pendingExportMessage);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        pendingAttachment = savedInstanceState.getParcelable("ATTM_INFO");
        pendingExportMessage = savedInstanceState.getParcelable("EXPORT_MESSAGE");
        // The preview and send state are restored only when an attachment was saved.
        if (pendingAttachment != null) {
            attachmentPreview.bind(getAttachment());
            updateSendState();
        }
    }

    public void onAttachmentRetrieved(String uuid, String filename) {
        // Either value missing leaves every message unchanged.
        if (uuid == null || filename == null) {
            return;
        }

        // Searches newest first and updates only the first message whose attachmentToken equals
        // uuid.
        int index = messageAdapter.messages.size();
        while (--index >= 0) {
            Message m = messageAdapter.messages.get(index);
            if (uuid.equals(m.attachmentToken)) {
                m.attachmentState = Message.AttachmentState.RETRIEVED;
                m.attachmentFile = filename;

                messageAdapter.notifyItemChanged(index);
                break;
            }
        }
    }

    public void setMessages(final List<Message> messages) {
        // The count is taken before the empty check; an empty result returns early with no scroll
        // and no ClearTimestampTask.
        final int prevSize = messageAdapter.getItemCount();
        if (messages.isEmpty()) {
            return;
        }

        // Replace the list, keep previously shown messages missing from the new one
        ChatMessageAdapter adapter = messageAdapter;
        IndexedList<Long, Message> list = adapter.messages;
        List<Message> previous = list.items;
        // The new messages become the list; any message shown before but absent from them is added
        // back, and when a comparator is set everything is re-sorted and reindexed. Example: shown
        // ids 1, 2, 3 and loaded ids 2, 3, 4 give 1, 2, 3, 4 with a comparator ordering by id.
        list.items = new ArrayList<>(messages);
        list.rebuildIndex();
        list.dirty = false;
        if (previous != null && !previous.isEmpty()) {
            for (Message old : previous) {
                if (!list.index.containsKey(list.keyOf(old))) {
                    list.add(old);
                }
            }
            Comparator<Message> comparator = list.comparator;
            if (comparator != null) {
                Collections.sort(list.items, comparator);
                list.rebuildIndex();
            }
        }
        adapter.notifyDataSetChanged();
        // Scrolls to the end only when the merge changed the number of rows.
        if (messageAdapter.getItemCount() != prevSize) {
            messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
        }

        // The id of the last row after the merge is passed to ClearTimestampTask for this contact.
        long lastId = 0;
        if (messageAdapter.messages.size() > 0) {
            lastId = messageAdapter.messages.get(
                    messageAdapter.messages.size() - 1).id;
        }
        new ClearTimestampTask(contactId, lastId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void refreshSendState() {
        updateSendState();
    }

    @Override
    public void dispatchTaskResult(int requestCode, TaskResult result) {
        super.dispatchTaskResult(requestCode, result);
        switch (requestCode) {
            case 1:
                // Send failed
                if (!result.success) {
                    String msg = result.errorMessage;
                    String errorMsg = getString(R.string.chat_message_send_error);
                    if (!TextUtils.isEmpty(msg)) {
                        errorMsg = errorMsg + "\n\n" + msg;
                    }
                    AppUtils.showTitledDialog(this, R.string.dialog_title_error, errorMsg);
                }
                break;
            default:
                // Do nothing
        }
    }

    public final String formatDate(DateFormat format, long date) {
        // Zero means no time is known and is shown as a dash.
        if (date == 0) {
            return "-";
        }

        return format.format(new Date(date));
    }

    public final void updateSendState() {
        // The trimmed length is used, so input of only spaces does not enable send.
        int inputLen = messageInput.getText().toString().trim().length();
        boolean foundText = inputLen > 0;
        boolean foundAttachment =
                (getAttachment().type != Message.AttachmentType.NONE);
        // Send stays disabled while the attachment panel holds a selection being checked.
        boolean panelInactive = (attachmentPanel.selectedInfo == null);
        setSendEnabled((foundText || foundAttachment) && panelInactive);
    }

    public SimpleExoPlayer getOrCreatePlayer(long id) {
        // An existing player is stopped with a reset and detached from what it was showing before
        // it is handed to the new caller.
        if (sharedPlayer != null) {
            sharedPlayer.stop(true);

            if (lastPlayerId > 0) {
                // The previous row is looked up by item id; if it is off screen there is no holder
                // and nothing needs detaching.
                RecyclerView.ViewHolder vh = messageList.findViewHolderForItemId(lastPlayerId);
                if (vh != null) {
                    ChatAttachmentViewHolder cavh = (ChatAttachmentViewHolder) vh;
                    cavh.audioPlayer.setPlayer(null);
                    cavh.showDuration();
                }
            } else if (lastPlayerId == -2) {
                attachmentPreview.audioPlayer.setPlayer(null);
                attachmentPreview.bindAudio(attachmentPreview.activity.getAttachment());
            }
        } else {
            Context context = getApplicationContext();
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
            DefaultLoadControl loadControl = new DefaultLoadControl();
            DefaultBandwidthMeter bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(context);
            // The player uses the calling thread's looper, or the main looper when the thread has
            // none.
            Looper looper = Looper.myLooper();
            if (looper == null) {
                looper = Looper.getMainLooper();
            }
            AnalyticsCollector analyticsCollector = new AnalyticsCollector(Clock.DEFAULT);
            Clock clock = Clock.DEFAULT;
            sharedPlayer = new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl)
                    .setBandwidthMeter(bandwidthMeter).setAnalyticsCollector(analyticsCollector).setClock(clock).setLooper(looper).build();
        }

        // Recorded so the next call knows which view to detach.
        lastPlayerId = id;
        return sharedPlayer;
    }

    public SimpleExoPlayer getPlayer() {
        return sharedPlayer;
    }

    public long getLastPlayerId() {
        return lastPlayerId;
    }

    public static void sendMessageFrom(ChatActivity activity) {
        activity.sendMessage();
    }

    public final void sendMessage() {
        Message msg = new Message(contactId);

        String accountName = Messenger.getAccountName();
        long pid = android.os.Process.myPid();
        if (accountName == null) {
            // An unknown account name aborts sending before anything is queued.
            throw new NullPointerException();
        }

        // Message id: account name, then the first 16 hash bytes over time, pid and random data
        ByteBuffer buf = ByteBuffer.allocate(32);
        buf.putLong(System.currentTimeMillis());
        buf.putLong(pid);
        buf.putInt(System.identityHashCode(buf));
        buf.put(CryptoUtil.randomBytes(12));

        byte[] hash = CryptoUtil.sha256(buf.array());

        StringBuilder builder = new StringBuilder();
        builder.append(accountName);
        builder.append(".");

        for (int i = 0; i < 16; i++) {
            builder.append(String.format("%02X", hash[i]));
        }
        msg.ident = builder.toString();
        msg.flags |= 2;
        msg.flags &= ~1;
        msg.sendTime = System.currentTimeMillis();
        // The body is the trimmed input; it is empty when only an attachment is sent.
        msg.body = messageInput.getText().toString().trim();
        // The task gets a separate ChatAttachmentInfo built from the pending one, so resetting
        // pendingAttachment below does not reset the task's object; no temp file is deleted here,
        // unlike clearAttachment. Code 1 brings failures back to dispatchTaskResult.
        new SendMessageTask(this, 1, new ChatAttachmentInfo(getAttachment())).execute(msg);

        // After queuing, the composer is emptied: panel closed, preview and attachment reset,
        // input cleared, then options and send state recomputed for the empty input.
        attachmentPanel.setOptionsVisible(false);
        attachmentPreview.reset();
        pendingAttachment.reset();
        clearInput();
        updateAttachmentPanel();
        updateSendState();
    }

    public void exportMessage(Message msg) {
        String mime = null;
        String ext = null;
        String filename = null;
        switch (msg.attachmentType) {
            case FILE:
                // A file keeps its stored name from the metadata and gets no extension; the other
                // types have a fixed MIME type and extension.
                if (msg.attachmentMeta != null) {
                    filename = ((AttachmentDataImpl) msg.attachmentMeta).getString("NA");
                }
                mime = "application/octet-stream";
                break;
            case AUDIO:
                mime = "audio/mp4";
                ext = "m4a";
                break;
            case VIDEO:
                mime = "video/mp4";
                ext = "mp4";
                break;
            case IMAGE:
                mime = "image/jpeg";
                ext = "jpg";
                break;
            default:
                break;
        }

        // When no name is available a timestamped name is generated from the extension, which is
        // null for files.
        if (TextUtils.isEmpty(filename)) {
            filename = AttachmentUtils.timestampedName(ext);
        }

        Intent intent = AttachmentUtils.createDocumentIntent(filename, mime);
        PackageManager pm = getPackageManager();
        // Export starts only when some app can handle the document intent; otherwise nothing
        // happens and pendingExportMessage is left as it was.
        if (intent.resolveActivity(pm) != null) {
            pendingExportMessage = msg;
            startActivityForResult(intent, 2);
        }
    }

    public void stopPlayer() {
        if (sharedPlayer != null) {
            // A released player cannot be reused, so the field is cleared and the next
            // getOrCreatePlayer builds a new one.
            sharedPlayer.stop(false);
            sharedPlayer.release();
            sharedPlayer = null;
        }
        lastPlayerId = -1;
    }

    public final void setSendEnabled(boolean enabled) {
        // Clickable and enabled are set together, and the icon tint follows the state.
        int color = (enabled) ? R.color.colorAccent : R.color.colorChatBtnDisabled;
        sendButton.setClickable(enabled);
        sendButton.setEnabled(enabled);
        ImageViewCompat.setImageTintList(sendButton,
                ColorStateList.valueOf(ContextCompat.getColor(this, color)));
    }

    public final void clearInput() {
        suppressTextWatcher = true;
        messageInput.setText("");
        suppressTextWatcher = false;
    }

    public final void updateAttachmentPanel() {
        int inputLen = messageInput.getText().toString().trim().length();
        boolean foundText = inputLen > 0;
        // With text typed the camera button is hidden and the option list is rebuilt for the text
        // case.
        attachmentPanel.cameraButton.setVisibility(
                foundText ? View.GONE : View.VISIBLE);
        attachmentPanel.optionAdapter.clear();
        attachmentPanel.optionAdapter.addAll(attachmentPanel.buildOptions(foundText));
    }

    public String getContactId() {
        return contactId;
    }

    public String getContactName() {
        return contactName;
    }

    public final void handleIncomingIntent() {
        Intent intent = getIntent();
        String type = intent.getType();
        // Without a type nothing is shared, and the intent is left unchanged.
        if (type == null) {
            return;
        } else if (type.startsWith("text/")) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            messageInput.setText(text);
        } else {
            Uri uri = intent.getData();
            if (uri != null) {

                int flags = 0;
                // EXTRA_LOCAL_ATTACHMENT sets flags to 3 for whichever attachment handler runs.
                if (intent.getBooleanExtra("EXTRA_LOCAL_ATTACHMENT", false)) {
                    flags = 3;
                }
                // An image is set on a fresh panel selection and passed on at once with
                // sendPendingAttachment; video, audio and other types go to their own handlers.
                if (type.startsWith("image/")) {
                    ChatAttachmentInfo info = attachmentPanel.createSelection();

                    info.setType(Message.AttachmentType.IMAGE);
                    info.flags = flags;
                    info.uri = uri;

                    attachmentPanel.sendPendingAttachment();
                } else if (type.startsWith("video/")) {
                    attachmentPanel.handleVideo(uri, flags);
                } else if (type.startsWith("audio/")) {
                    attachmentPanel.handleAudio(uri, flags);
                } else {
                    attachmentPanel.handleFile(uri, flags);
                }
            }
        }
        // The shared content is stripped from the intent, so a later call on the same intent finds
        // no type and does nothing.
        intent.removeExtra("EXTRA_LOCAL_ATTACHMENT");
        intent.removeExtra(Intent.EXTRA_TEXT);
        intent.setDataAndType(null, null);
    }
}
