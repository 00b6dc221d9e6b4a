/*
 * Runs a message sync as WorkManager background work once a network is connected; push handling
 * uses it as a fallback. enqueueSync keeps one request under a fixed unique name. doWork asks for
 * a retry when the sync fails, and while storage is locked it only prompts for unlock and reports
 * success.
 */
package org.garlavio.messenger.communication;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.helper.MessagingHelper;
import app.lock.AppLockManager;

import org.garlavio.messenger.Messenger;

public class OneTimeSyncWorker extends Worker {

    public OneTimeSyncWorker(
            Context context,
            WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueueSync(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(OneTimeSyncWorker.class)
                .setConstraints(constraints)
                .build();

        // REPLACE cancels any pending or running request of the same name and queues the new one,
        // so repeated calls collapse into a single sync.
        WorkManager.getInstance(context)
                .enqueueUniqueWork("SYNC_MESSAGES_ONETIME", ExistingWorkPolicy.REPLACE, work);
    }

    @Override
    public ListenableWorker.Result doWork() {
        if(Messenger.getLockManager().isStorageLocked()) {
            AppLockManager.getInstance().showUnlockNotification();
            // Success is returned while locked so WorkManager does not keep retrying. The
            // notification asks the user to unlock.
            return ListenableWorker.Result.success();
        }
        // 0 is passed where FirebaseService passes a deadline. A false return yields Result.retry()
        // instead of Result.success().
        boolean synced = MessagingHelper.sync(0L);
        return (synced) ? ListenableWorker.Result.success() : ListenableWorker.Result.retry();
    }
}
