/*
 * Storage task that marks one message read and can also refresh notifications for a contact.
 */
package app.helper;

import android.content.Context;

import app.data.MessageStore;

public class DeleteMessageTask extends StorageTask {

    public long messageId;
    public boolean notify;
    public String contact;

    public DeleteMessageTask(long messageId) {
        this.messageId = messageId;
    }

    @Override
    public void process(Context context, MessageStore dao) {
        dao.markRead(messageId);
        // notify and contact are not set by the constructor. Callers must assign both before
        // running; otherwise only the read mark happens.
        if (notify) {
            NotificationHelper.notifyIfNewer(context, contact, messageId);
            // Asks the base task to refresh all notifications once process returns.
            refreshNeeded = true;
        }
    }
}
