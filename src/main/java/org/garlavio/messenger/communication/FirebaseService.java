/*
 * Receives Firebase Cloud Messaging callbacks and turns them into sync work. New tokens are stored
 * and, unless storage is locked, uploaded through a worker. Pushes try an immediate sync with a
 * deadline and fall back to the one-time sync worker. Deleted-message notices always queue that
 * worker.
 */
package org.garlavio.messenger.communication;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.data.PushTokenStore;
import app.helper.MessagingHelper;
import app.lock.AppLockManager;

import org.garlavio.messenger.Messenger;

public class FirebaseService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // The token is stored before the lock check, so it is kept in both branches. Only the
        // upload is skipped while storage is locked.
        PushTokenStore.getInstance().setPushToken(token);
        if(AppLockManager.getInstance().isStorageLocked()) {
            AppLockManager.getInstance().showUnlockNotification();
        } else {
            StorePushTokenWorker.enqueue(getApplicationContext());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The deadline is 9.5 s after the push arrives. The sync worker is queued only when the sync
        // returns false for it.
        long timeoutAt = System.currentTimeMillis() + 9500L;
        if(Messenger.getLockManager().isStorageLocked()) {
            AppLockManager.getInstance().showUnlockNotification();
        } else if(!MessagingHelper.sync(timeoutAt)) {
            OneTimeSyncWorker.enqueueSync(getApplicationContext());
        }
    }

    @Override
    public void onDeletedMessages() {
        // Called when pending pushes were dropped. A sync is queued without trying one inline.
        OneTimeSyncWorker.enqueueSync(getApplicationContext());
    }
}
