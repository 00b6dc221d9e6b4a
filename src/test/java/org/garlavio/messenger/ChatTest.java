/*
 * Robolectric tests of the chat screen for one contact, BOB, under the account A23456789B. Each
 * test seeds state through the ContactDao and MessageStore singletons, then opens ChatActivity
 * with the contact id and name as intent extras. It then drives the screen by typing, clicking,
 * context-menu calls or ConnectionManager broadcasts. Results are checked by polling with
 * waitUntil, so an assertion still holds when the adapter or store changes after the triggering
 * call has returned. The helpers must run in order: the account and contact first, and stored
 * messages before open() when the chat should show them on start.
 */
package org.garlavio.messenger;

import static org.garlavio.messenger.support.Flow.account;
import static org.garlavio.messenger.support.Flow.click;
import static org.garlavio.messenger.support.Flow.lastToast;
import static org.garlavio.messenger.support.Flow.type;
import static org.garlavio.messenger.support.Flow.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import app.data.ContactDao;
import app.data.Message;
import app.data.MessageStore;
import app.helper.ConnectionManager;

import org.garlavio.messenger.chat.ChatActivity;
import org.garlavio.messenger.contact.ContactInfoActivity;
import org.garlavio.messenger.contact.ContactSelectActivity;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Contact id used by every test; message idents are built as this id followed by a dot and a
     * four-digit number.
     */
    static final String BOB = "B23456789C";

    /** The chat opens on the contact's messages; a text is sent only when there is one. */
    @Test
    public void openAndSendText() throws Exception {
        bobAsContact();
        Message incoming = incoming("B23456789C.0001", "hello Alice");
        // The receiver is registered before the chat opens, so the broadcast sent by the send
        // button is counted; exactly one is expected.
        AtomicInteger pending = count("org.garlavio.messenger.ACTION_PENDING_MESSAGE");
        ChatActivity chat = open();
        assertEquals("Bob", chat.getTitle().toString());
        RecyclerView rows = chat.findViewById(R.id.chat_messages);
        // The stored incoming message is the only row when the chat first shows.
        waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        assertFalse(chat.sendButton.isEnabled());

        // Whitespace alone still leaves the send button disabled, so the input must hold some
        // non-blank character.
        type(chat, R.id.edit_chat_input, "   ");
        assertFalse(chat.sendButton.isEnabled());
        type(chat, R.id.edit_chat_input, "hi Bob");
        assertTrue(chat.sendButton.isEnabled());
        click(chat, R.id.conv_send);
        waitUntil(() -> rows.getAdapter().getItemCount() == 2);
        // The sent message is looked up again by ident, so the test checks what the store holds
        // and not the adapter's copy.
        Message sent = MessageStore.getInstance().getMessageByIdent(chat.messageAdapter.messages.get(1).ident);
        assertEquals("hi Bob", sent.body);
        // Of the bits 1, 2 and 8, only 2 may be set: flags 2 or 6 pass, while 3 or 10 fail.
        assertEquals(2, sent.flags & (1 | 2 | 8));
        assertEquals(1, pending.get());
        assertEquals("", ((TextView) chat.findViewById(R.id.edit_chat_input)).getText().toString());
        assertEquals("hello Alice", ((TextView) rows.getChildAt(0).findViewById(R.id.text_msg_body)).getText().toString());
        // The adapter keeps the earlier incoming message at index 0, and the sent one follows at
        // index 1.
        assertEquals(incoming.id, chat.messageAdapter.messages.get(0).id);
    }

    /** New, changed and deleted messages arrive while the chat is open; new ones are marked read. */
    @Test
    public void liveUpdates() throws Exception {
        ChatActivity chat = chat();
        Message message = incoming("B23456789C.0002", "are you there?");
        // The message is already in the store from incoming(), so the broadcast only has to bring
        // it into the open chat.
        ConnectionManager.broadcastNewMessage(chat, message);
        waitUntil(() -> chat.messageAdapter.getItemCount() == 1);
        // Seeing the new message in the open chat must also clear it from the store's unnotified
        // list.
        waitUntil(() -> MessageStore.getInstance().getUnnotifiedMessages().isEmpty());

        // The same object is changed and broadcast again, so the adapter must replace its row's
        // body instead of adding a row.
        message.body = "changed";
        ConnectionManager.broadcastChangedMessage(chat, message);
        waitUntil(() -> "changed".equals(chat.messageAdapter.messages.get(0).body));
        ConnectionManager.broadcastDeletedMessage(chat, message);
        waitUntil(() -> chat.messageAdapter.getItemCount() == 0);

        ConnectionManager.broadcastUnknownContact(chat, BOB);
        // Only the prefix is checked, so any text the code appends after the error string does not
        // matter.
        waitUntil(() -> lastToast() != null && lastToast().startsWith(chat.getString(R.string.err_unknown_contact)));
    }

    /** A message's menu: copy, details, forward and delete. */
    @Test
    public void messageMenu() throws Exception {
        bobAsContact();
        Message message = incoming("B23456789C.0003", "copy me");
        ChatActivity chat = open();
        waitUntil(() -> chat.messageAdapter.getItemCount() == 1);

        // menu() first selects row 0, the only message, so each menu action works on it.
        menu(chat, R.id.menu_clipboard_copy);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        menu(chat, R.id.menu_view_details);
        TextView details = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        String shown = details.getText().toString();
        assertTrue(shown.startsWith(chat.getString(R.string.chat_message_details_sent) + ": "));
        // The details text must not contain ": :", so no label may be followed by an empty value.
        assertFalse(shown.contains(": :"));

        menu(chat, R.id.menu_forward);
        Intent forward = shadowOf(chat).getNextStartedActivity();
        assertEquals(ContactSelectActivity.class.getName(), forward.getComponent().getClassName());

        menu(chat, R.id.menu_delete);
        waitUntil(() -> chat.messageAdapter.getItemCount() == 0);
        // Deleting from the menu must remove the message from the store as well as from the list.
        assertNull(MessageStore.getInstance().getMessage(message.id));
    }

    /** The chat's menu: the contact's info, whose new name comes back as the title; delete all. */
    @Test
    public void chatMenu() throws Exception {
        bobAsContact();
        Message message = incoming("B23456789C.0004", "old news");
        ChatActivity chat = open();
        waitUntil(() -> chat.messageAdapter.getItemCount() == 1);

        shadowOf(chat).clickMenuItem(R.id.menu_contact_info);
        Intent info = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(ContactInfoActivity.class.getName(), info.getComponent().getClassName());
        // The result is delivered by hand, as if the info screen returned, and the extra
        // CONTACT_NAME becomes the new title.
        shadowOf(chat).receiveResult(info, Activity.RESULT_OK, new Intent().putExtra("CONTACT_NAME", "Robert"));
        assertEquals("Robert", chat.getTitle().toString());

        shadowOf(chat).clickMenuItem(R.id.menu_delete_messages);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> MessageStore.getInstance().getMessage(message.id) == null);
        assertEquals(0, chat.messageAdapter.getItemCount());
    }

    /** A message keeps its fields through a parcel, also when one of its arrays is empty. */
    @Test
    public void messageThroughParcel() {
        Message message = new Message(BOB);
        // A zero-length array is set so the test can check how empty arrays survive the parcel.
        message.attachmentHash = new byte[0];
        message.attachmentKey = new byte[] {1, 2, 3};
        Parcel parcel = Parcel.obtain();
        message.writeToParcel(parcel, 0);
        // The position is rewound to 0 so createFromParcel reads from the start of what was just
        // written.
        parcel.setDataPosition(0);
        Message copy = Message.CREATOR.createFromParcel(parcel);
        // A zero-length array comes back as null, while the three-byte key comes back equal byte
        // for byte.
        assertNull(copy.attachmentHash);
        assertArrayEquals(message.attachmentKey, copy.attachmentKey);
    }

    /**
     * A RoboMenuItem carries no row view, so the adapter's selected position is set to 0 first and
     * the chat's handler acts on that row.
     */
    static void menu(ChatActivity chat, int item) {
        chat.messageAdapter.selectedPosition = 0;
        chat.onContextItemSelected(new RoboMenuItem(item));
    }

    /** Alice's account, with Bob as her contact. */
    static void bobAsContact() throws Exception {
        account("A23456789B");
        ContactDao.getInstance().addContact(BOB, "Bob");
    }

    /** Alice's chat with Bob, her contact. */
    static ChatActivity chat() throws Exception {
        bobAsContact();
        return open();
    }

    /**
     * Opens the chat with BOB's id and the name Bob, which becomes the title.
     */
    static ChatActivity open() {
        return open(BOB, "Bob");
    }

    /**
     * Uses the contact id as the displayed name as well.
     */
    static ChatActivity open(String contact) {
        return open(contact, contact);
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and adapter exist
     * on return.
     */
    static ChatActivity open(String contact, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("EXTRA_CONTACT_ID", contact).putExtra("EXTRA_CONTACT_NAME", name);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /** A message from Bob as the messaging code stores it. */
    static Message incoming(String id, String text) {
        Message message = new Message(BOB);
        message.ident = id;
        message.body = text;
        // Flags value 1, as set on every message from BOB here; the sent message in
        // openAndSendText is checked against other bits.
        message.flags = 1;
        message.sendTime = System.currentTimeMillis();
        // The fallback timestamp is the same as the send time, so both time fields are filled.
        message.fallbackTimestamp = message.sendTime;
        // The message is inserted before it is returned, so callers can compare its id with what
        // the chat loads.
        MessageStore.getInstance().insertMessage(message);
        return message;
    }

    /**
     * Counts every local broadcast with the given action from this call on; the receiver is never
     * unregistered, so the count keeps growing for the rest of the test.
     */
    static AtomicInteger count(String action) {
        AtomicInteger count = new AtomicInteger();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count.incrementAndGet();
            }
        }, new IntentFilter(action));
        return count;
    }
}
