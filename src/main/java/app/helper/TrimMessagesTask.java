/*
 * Storage task that updates notifications for contacts with unnotified messages up to a limit,
 * then marks all messages notified up to that limit.
 */
package app.helper;

import android.content.Context;

import java.util.Collection;

import app.data.Message;
import app.data.MessageStore;

public class TrimMessagesTask extends StorageTask {

    public long timestamp;

    public TrimMessagesTask(long timestamp) {
        this.timestamp = timestamp;
        refreshNeeded = true;
    }

    @Override
    public void process(Context context, MessageStore dao) {
        // mark notification up to the specified message ID
        Collection<Message> messages = dao.getUnnotifiedMessages();
        // Messages whose id is above the limit are skipped. With a limit of 10, ids 4 and 10 are
        // handled and id 11 is not.
        for (Message m : messages) {
            if (m.id > timestamp)
                continue;
            // Called once per matching message, so a contact with several matches is updated
            // several times, each time with the same limit.
            NotificationHelper.notifyIfNewer(context, m.contact, timestamp);
        }

        // Runs after the loop, so each update above still sees the messages as not notified.
        dao.markNotifiedUpTo(timestamp);
    }
}
