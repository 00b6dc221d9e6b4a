/*
 * Runs PeriodicSync.runSync with the ALARM trigger on a background thread, then finishes the
 * receiver's pending result.
 */
package app.helper;

import android.content.BroadcastReceiver;
import android.os.AsyncTask;

/**
 * AsyncTask for running a sync from BroadcastReceivers.
 */
public class SyncTask extends AsyncTask<Long, Object, Object> {
    public BroadcastReceiver.PendingResult pendingResult;

    public SyncTask(BroadcastReceiver.PendingResult pendingResult) {
        this.pendingResult = pendingResult;
    }

    /**
     * params[0] is passed on as the run time, so execute needs at least one Long.
     */
    @Override
    public Object doInBackground(Long... params) {
        // run a sync
        PeriodicSync.runSync(PeriodicSync.SyncTrigger.ALARM, params[0]);
        pendingResult.finish();
        return null;
    }
}
