/*
 * Storage task that marks a contact's messages read up to the given timestamp. It does not request
 * a notification refresh.
 */
package app.helper;

import android.content.Context;

import app.data.MessageStore;

public class ClearTimestampTask extends StorageTask {

    public String contact;
    public long timestamp;

    public ClearTimestampTask(String contact, long timestamp) {
        this.contact = contact;
        this.timestamp = timestamp;
    }

    @Override
    public void process(Context context, MessageStore dao) {
        // Passes the stored contact and timestamp unchanged to the message store.
        dao.markContactRead(contact, timestamp);
    }
}
