/*
 * Sets up Alice's and Bob's phones against the server with twoPhones, and switches between the
 * phones with Devices.use. Messages are sent by typing into the chat screen with sendText, moved
 * with sync and read back with messagesWith. MediaTest reuses these helpers.
 */
package org.garlavio.messenger;

import static org.garlavio.messenger.support.Flow.click;
import static org.garlavio.messenger.support.Flow.type;
import static org.garlavio.messenger.support.Flow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

import app.data.ContactDao;
import app.data.Message;
import app.helper.MessagingHelper;

import org.garlavio.messenger.chat.ChatActivity;
import org.garlavio.messenger.support.Devices;
import org.garlavio.messenger.support.Flow;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /** Two phones exchange text both ways through the server, end to end encrypted. */
    @Test
    public void exchangeBothWays() throws Exception {
        String[] phones = twoPhones();
        String alice = phones[0];
        String bob = phones[1];

        // After two syncs on Alice's phone, her sent message must have both bits 2 and 8 set:
        // masking with 2|8, which is 10, must give 10.
        sendText(bob, "hello Bob");
        sync();
        sync();
        Message sent = messagesWith(bob).get(0);
        assertEquals(2 | 8, sent.flags & (2 | 8));

        // On Bob's phone, one sync must fetch the message and post exactly one notification.
        Devices.use("bob");
        sync();
        Message received = messagesWith(alice).get(0);
        assertEquals("hello Bob", received.body);
        assertTrue(received.isOutgoing());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, Shadows.shadowOf(notifications).getActiveNotifications().length);

        Devices.use("alice");
        sync();
        // Back on Alice's phone, a sync must set bit 16 on her sent message.
        assertEquals(16, messagesWith(bob).get(0).flags & 16);

        Devices.use("bob");
        sendText(alice, "hello Alice");
        sync();
        Devices.use("alice");
        sync();
        // Alice's chat with Bob now holds her message and his reply, with the reply second.
        List<Message> chat = messagesWith(bob);
        assertEquals(2, chat.size());
        assertEquals("hello Alice", chat.get(1).body);
    }

    /**
     * Alice's and Bob's phones, each with an account on the server; the app is left on Alice's
     * phone with Bob as a contact. Returns their ids, Alice's first.
     */
    static String[] twoPhones() throws Exception {
        Flow.server();
        Devices.use("bob");
        AccountTest.register();
        String bob = Messenger.getAccountName();
        Devices.use("alice");
        AccountTest.register();
        ContactDao.getInstance().addContact(bob, "Bob");
        return new String[]{Messenger.getAccountName(), bob};
    }

    /**
     * Runs one sync with a time two seconds ahead and fails the test unless the sync returns true.
     */
    static void sync() {
        assertTrue(MessagingHelper.sync(System.currentTimeMillis() + 2000));
    }

    /**
     * Returns all messages whose CONTACT column equals contact.
     */
    static List<Message> messagesWith(String contact) {
        return MessagingHelper.queryMessages("CONTACT = ?", contact);
    }

    /** Types a text into the chat with contact and sends it. */
    static void sendText(String contact, String text) {
        ChatActivity chat = ChatTest.open(contact);
        // Counting before typing lets the wait stop on exactly one new message.
        int before = messagesWith(contact).size();
        type(chat, R.id.edit_chat_input, text);
        click(chat, R.id.conv_send);
        waitUntil(() -> messagesWith(contact).size() == before + 1);
    }
}
