package org.garlavio.messenger.communication;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.helper.PeriodicSync;

public class PeriodicSyncWorker extends Worker {

    public PeriodicSyncWorker(
            Context context,
            WorkerParameters workerParams) {
		super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
		// 0L is passed as the second argument. The worker returns success whatever runSync
		// does.
		PeriodicSync.runSync(PeriodicSync.SyncTrigger.WORKER, 0L);
        return ListenableWorker.Result.success();
    }
}
