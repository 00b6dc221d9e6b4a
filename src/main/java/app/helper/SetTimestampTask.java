/*
 * Storage task that marks a contact's messages notified up to a timestamp, then refreshes all
 * notifications.
 */
package app.helper;

import android.content.Context;

import app.data.MessageStore;

public class SetTimestampTask extends StorageTask {

    public String contact;
    public long timestamp;

    public SetTimestampTask(String contact, long timestamp) {
        this.contact = contact;
        this.timestamp = timestamp;
        // Set here, so the base task refreshes all notifications after process.
        refreshNeeded = true;
    }

    @Override
    public void process(Context context, MessageStore dao) {
        // Uses the notified mark, not the read mark that ClearTimestampTask sets.
        dao.markContactNotified(contact, timestamp);
    }
}
