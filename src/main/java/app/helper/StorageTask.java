/*
 * Base for background storage jobs. Subclasses run process with the application context and the
 * message store, may refresh notifications afterwards, and can release a broadcast's pending
 * result.
 */
package app.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.AsyncTask;

import app.data.MessageStore;

import org.garlavio.messenger.Messenger;

public abstract class StorageTask extends AsyncTask<Void, Void, Void> {

    public boolean refreshNeeded;
    public BroadcastReceiver.PendingResult pendingResult;

    @Override
    public Void doInBackground(Void... voids) {
        Messenger app = Messenger.getInstance();
        // The refresh runs after process, so it sees what process wrote. Subclasses set
        // refreshNeeded to ask for it.
        process(app, MessageStore.getInstance());
        if (refreshNeeded) {
            NotificationHelper.updateNotifications(app, null);
        }

        // finish comes last, so a broadcast kept alive by goAsync ends only after the storage work
        // is done.
        if (null != pendingResult)
            pendingResult.finish();

        return null;
    }

    public abstract void process(Context context, MessageStore dao);

    /**
     * Returns this, so it can be chained before execute.
     */
    public StorageTask setPendingResult(BroadcastReceiver.PendingResult result) {
        this.pendingResult = result;
        return this;
    }
}
