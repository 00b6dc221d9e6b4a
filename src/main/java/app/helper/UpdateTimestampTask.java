/*
 * Storage task that marks every message notified up to a timestamp, without a notification
 * refresh.
 */
package app.helper;

import android.content.Context;

import app.data.MessageStore;

public class UpdateTimestampTask extends StorageTask {

    public long timestamp;

    public UpdateTimestampTask(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void process(Context context, MessageStore dao) {
        dao.markNotifiedUpTo(timestamp);
    }
}
