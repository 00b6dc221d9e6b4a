package app.helper;

import android.util.Log;

import app.lock.AppLockManager;
import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.communication.MessagingService;

/**
 * Helper class for doing a periodic sync of messages.<br>
 * Sync does not happen if one of these is true:<br>
 * <ul><li>The app is locked</li>
 * <li>The {@link org.garlavio.messenger.communication.MessagingService} is running</li>
 * <li>Sync has been done lately</li>
 * </ul>
 */
public class PeriodicSync {
    /**
     * Wall-clock time of the last accepted sync in milliseconds; 0 means no sync yet.
     */
    public static long lastSync;

    public static void runSync(SyncTrigger caller, long runAtTime) {
        Log.d("PeriodicSync", "called by " + caller);
        // A locked app returns here without scheduling the next alarm check.
        if(Messenger.getLockManager().isLocked()) {
            // if the app is locked, show an Android notification
            AppLockManager.getInstance().showUnlockNotification();
            return;
        }

        // shouldSync stamps lastSync itself, so this call counts as a sync even without a session.
        if (shouldSync(caller)) {
            // the messaging service isn't running and no sync has been done lately -> do a sync
            if (Messenger.getAccount() != null)
                MessagingHelper.sync(runAtTime);
        }
        // schedule the next alarm check
        PeriodicAlarmReceiver.scheduleCheck();
    }

    /**
     * Checks if a sync should be done. It is not done if one of these is true.<br>
     * <ul><li>MessagingService is running</li>
     * <li>A sync has been done lately (within 30 seconds)</li>
     * <li>A sync has been triggered by the alarm and periodic activity was recorded within the last 15 minutes</li>
     * </ul>
     * @param caller the trigger that has called runSync()
     * @return true if a sync should be done.
     */
    public static boolean shouldSync(SyncTrigger caller) {
        if (MessagingService.isServiceRunning()) {
            return false;
        }

        synchronized (PeriodicSync.class) {
            // Check and stamp share one lock, so two concurrent callers cannot both pass within 30
            // seconds.
            if(lastSync > 0 && (System.currentTimeMillis() - lastSync) < 30000) {
                return false;
            }
            // Stamped before the alarm check below, so an alarm call rejected there still blocks
            // other syncs for 30 seconds.
            lastSync = System.currentTimeMillis();
        }

        if (caller == SyncTrigger.ALARM) {
            long lastActivity = ConnectionManager.getLastActivity(ConnectionManager.TimestampKind.PERIODIC);
            // 15 * 60 * 1000 = 900000 ms; a value of 0 means no periodic activity recorded, which
            // never blocks.
            if (lastActivity != 0 && System.currentTimeMillis() - lastActivity <= (15 * 60 * 1000)) {
                return false;
            }
        }
        return true;
    }

    public enum SyncTrigger {
        ALARM,
        WORKER
    }
}
