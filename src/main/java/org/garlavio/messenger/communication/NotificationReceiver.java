/*
 * Handles the two notification-dismissal broadcasts by running a timestamp task on the thread
 * pool. The pending result from goAsync is handed to the task, so the work can outlive onReceive.
 * Other actions, or a null action, are ignored.
 */
package org.garlavio.messenger.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import app.helper.SetTimestampTask;
import app.helper.UpdateTimestampTask;

public class NotificationReceiver extends BroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action == null) {
            return;
        }

        switch(action) {
            case "org.garlavio.messenger.ACTION_GROUP_SUMMARY_CLEARED":
                // A missing message id becomes 0.
                long messageId = intent.getLongExtra("INTENT_EXTRA_MESSAGE_ID", 0L);
                UpdateTimestampTask updateTask = new UpdateTimestampTask(messageId);
                // goAsync must be called before onReceive returns. The task receives the result so
                // that it can finish it.
                updateTask.setPendingResult(goAsync());
                updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case "org.garlavio.messenger.ACTION_NOTIFICATION_CLEARED":
                // contactId is null when the extra is absent. The message id again defaults to 0.
                String contactId = intent.getStringExtra("INTENT_EXTRA_CONTACT_ID");
                messageId = intent.getLongExtra("INTENT_EXTRA_MESSAGE_ID", 0L);
                SetTimestampTask timestampTask = new SetTimestampTask(contactId, messageId);
                timestampTask.setPendingResult(goAsync());
                timestampTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }
    }
}
