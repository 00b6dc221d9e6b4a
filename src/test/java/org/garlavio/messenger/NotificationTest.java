/*
 * Seeds two contacts with one message each, asks NotificationHelper to post notifications and
 * reads them back from Robolectric's NotificationManager shadow. It then replays Bob's content
 * intent through DispatchActivity and his delete intent through NotificationReceiver, as the
 * platform would on a tap or a swipe.
 */
package org.garlavio.messenger;

import static org.garlavio.messenger.support.Flow.account;
import static org.garlavio.messenger.support.Flow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.ContactDao;
import app.data.Message;
import app.data.MessageStore;
import app.helper.NotificationHelper;

import org.garlavio.messenger.chat.ChatActivity;
import org.garlavio.messenger.communication.NotificationReceiver;
import org.garlavio.messenger.security.DispatchActivity;

/** A notification per contact plus a summary; opening one opens the chat, dismissing it marks it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Both contacts must get a notification titled with their name. Bob's open intent must reach
     * his chat, and his delete intent must leave only one of the two messages unnotified.
     */
    @Test
    public void perContactSummaryOpenAndDismiss() throws Exception {
        account("A23456789B");
        ContactDao.getInstance().addContact("B23456789C", "Bob");
        ContactDao.getInstance().addContact("C23456789D", "Carol");
        MainScreenTest.store("B23456789C", "B23456789C.1", "hi from Bob", Message.AttachmentType.NONE, 1000);
        MainScreenTest.store("C23456789D", "C23456789D.1", "hi from Carol", Message.AttachmentType.NONE, 2000);
        // Only Carol's id is passed, yet notifications for both contacts must be posted.
        NotificationHelper.updateNotifications(RuntimeEnvironment.getApplication(), "C23456789D");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The summary is expected under this fixed id.
        assertNotNull(shadowOf(manager).getNotification(2147483642));

        Notification bob = null;
        int contacts = 0;
        // Scans every posted notification, counting the ones titled with either contact's name and
        // keeping Bob's.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            CharSequence title = shadowOf(n).getContentTitle();
            if ("Bob".equals(String.valueOf(title))) {
                bob = n;
            }
            if ("Bob".equals(String.valueOf(title)) || "Carol".equals(String.valueOf(title))) {
                contacts++;
            }
        }
        assertEquals(2, contacts);
        assertEquals("hi from Bob", shadowOf(bob).getContentText().toString());

        // The saved intent is what the platform would send on a tap, and DispatchActivity must
        // forward it to ChatActivity with Bob's id.
        Intent open = shadowOf(bob.contentIntent).getSavedIntent();
        DispatchActivity dispatch = Robolectric.buildActivity(DispatchActivity.class, open).setup().get();
        Intent chat = shadowOf(dispatch).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("B23456789C", chat.getStringExtra("EXTRA_CONTACT_ID"));

        // The delete intent goes straight to the receiver, as on a swipe, and afterwards exactly
        // one message must remain unnotified.
        new NotificationReceiver().onReceive(RuntimeEnvironment.getApplication(),
                shadowOf(bob.deleteIntent).getSavedIntent());
        waitUntil(() -> MessageStore.getInstance().getUnnotifiedMessages().size() == 1);
    }
}
