package app.lock;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.crypto.protocol.CryptoRuntimeException;
import app.data.AccountStore;
import app.data.CryptoException;
import app.data.SecureStorage;
import app.data.SecurityStore;
import app.helper.NotificationBuilder;
import app.helper.NotificationHelper;
import app.ui.LaunchIntent;

import org.garlavio.messenger.MainActivity;
import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.R;
import org.garlavio.messenger.security.DispatchActivity;
import org.garlavio.messenger.security.UnlockActivity;

/**
 * Process-wide lock state. appLockArmed, appLocked, lockEnabled and lockEnabledAtStart are only
 * changed by the synchronized methods and the constructor.
 */
public class AppLockManager {
    public static AppLockManager instance;
    public boolean lockEnabled, lockEnabledAtStart;
    public boolean appLockArmed;
    public boolean appLocked;

    /**
     * appLockArmed starts true when the storage lock was on at start, or when the app lock is on and
     * an account exists. appLocked starts with the same value.
     */
    public AppLockManager() {
        try {
            lockEnabled = SecurityStore.getInstance().isStorageLockEnabled();
            lockEnabledAtStart = lockEnabled;
            appLockArmed = lockEnabledAtStart || (SecurityStore.getInstance().isLockEnabled() && AccountStore.getInstance().loadAccount() != null);
            appLocked = appLockArmed;
        } catch (CryptoException e) {
            // Wrapped so that getInstance() does not have to declare CryptoException.
            throw new CryptoRuntimeException(e);
        }
    }

    public synchronized void disableLock() throws CryptoException {
        SecurityStore.getInstance().resetStorageKey();
        lockEnabled = false;
    }

    /**
     * Lazy singleton. It is created under the class lock, so at most one instance comes from this
     * method.
     */
    public static AppLockManager getInstance() {
        synchronized (AppLockManager.class) {
            if (instance == null) instance = new AppLockManager();

            return instance;
        }
    }

    /**
     * Storing a new hash also arms the app lock without locking the app, so the user who just set
     * the password is not prompted at once.
     */
    public synchronized void setPassword(String plainPassword) throws CryptoException {
        SecurityStore.getInstance().storeLockHash(plainPassword);
        appLockArmed = true;
    }

    /**
     * The empty hash and the disabled flag go into one editor, and commit() writes both together
     * and synchronously.
     */
    public synchronized void clearPassword() throws CryptoException {
        SecurityStore securityStore = SecurityStore.getInstance();
        SharedPreferences.Editor editor = securityStore.getPrefs().edit();
        editor.putString("APP_LOCK_HASH", "");
        securityStore.putLockEnabled(editor, false);
        editor.commit();

        appLockArmed = false;
        appLocked = false;
    }

    public synchronized boolean isAppLockArmed() {
        return appLockArmed;
    }

    /**
     * Both must hold, so an app whose lock is armed but not locked now reports false.
     */
    public synchronized boolean isAppLocked() {
        return appLockArmed && appLocked;
    }

    /**
     * lockEnabledAtStart is cleared by a successful unlock(), so after that this stays false for
     * the rest of the process.
     */
    public synchronized boolean isStorageLocked() {
        return lockEnabled && lockEnabledAtStart;
    }

    /**
     * Locked now: the storage still needs its password, or the app lock is pending.
     */
    public synchronized boolean isLocked() {
        return isStorageLocked() || isAppLocked();
    }

    public synchronized void setAppLocked(boolean value) {
        appLocked = value;

        // Locking clears every posted notification, including the unlock notification.
        if (value) {
            NotificationHelper.cancelAllNotifications(Messenger.getInstance());
        }
    }

    /**
     * This only compares against the stored hash and changes no lock state, so it needs no lock.
     */
    public boolean checkPassword(String plainPassword) throws CryptoException {
        SecurityStore securityStore = SecurityStore.getInstance();
        String lockHashString = securityStore.getLockHash();

        return SecureStorage.verifyPassword(SecureStorage.decryptFromBase64(lockHashString), plainPassword);
    }

    public synchronized void setBackupPassword(String password) throws CryptoException {
        SecurityStore.getInstance().lockStorageKey(password);
        lockEnabled = true;
    }

    /**
     * On success, appLockArmed follows the app-lock setting. Clearing lockEnabledAtStart also makes
     * isStorageLocked() false.
     */
    public synchronized boolean unlock(String password) throws CryptoException {
        if (SecurityStore.getInstance().verifyPassword(password)) {
            appLockArmed = SecurityStore.getInstance().isLockEnabled();
            lockEnabledAtStart = false; // succeeded, so force unlocking
            return true;
        } else {
            return false;
        }
    }

    public Intent createDefaultDispatchIntent(Context context, Intent targetIntent) {
        LaunchIntent nextLaunch = new LaunchIntent(targetIntent, LaunchIntent.defaultFlags);

        Intent dispatchIntent = new Intent(context, DispatchActivity.class);
        dispatchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        dispatchIntent.putExtra("EXTRA_TARGET", nextLaunch);

        return dispatchIntent;
    }

    public Intent createDispatchIntent(Context context, Intent targetIntent) {
        // Same as createDefaultDispatchIntent except that LaunchIntent gets the fixed flags value
        // 3 instead of the defaults.
        LaunchIntent nextLaunch = new LaunchIntent(targetIntent, 3);

        Intent dispatchIntent = new Intent(context, DispatchActivity.class);
        dispatchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        dispatchIntent.putExtra("EXTRA_TARGET", nextLaunch);

        return dispatchIntent;
    }

    public Intent createUnlockIntent(Context context, Intent targetIntent, int intentFlags) {
        return createUnlockIntent(context, new LaunchIntent(targetIntent, intentFlags));
    }

    public Intent createUnlockIntent(Context context, LaunchIntent nextLaunch) {
        Intent unlockIntent = new Intent(context, UnlockActivity.class);
        unlockIntent.putExtra("EXTRA_TARGET", nextLaunch);

        // Restore the flags from the original intent.
        // We do this by manually adding the flags that grant the permissions.
        Intent realIntent = nextLaunch.intent;
        // Only the read grant is carried over. Data and type go with it, because the grant applies
        // to the intent's data URI.
        if ((realIntent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
            unlockIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            unlockIntent.setDataAndType(realIntent.getData(), realIntent.getType());
        }

        return unlockIntent;
    }

    public void onLockTimeout() {
    }

    public void showUnlockNotification() {
        Context context = Messenger.getInstance();
        String title = context.getString(R.string.app_name) + " " + context.getString(R.string.security_unlock_notification_title);
        String content = context.getString(R.string.security_unlock_notification_content);
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent = getInstance().createDefaultDispatchIntent(context, mainIntent);
        // The same value serves as the PendingIntent request code and as the notification id.
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with that code.
        PendingIntent pIntent = PendingIntent.getActivity(context, 2147483643, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationBuilder builder = new NotificationBuilder(context);
        builder.title = title;
        builder.text = content;
        builder.notificationId = 2147483643;
        builder.contentIntent = pIntent;
        builder.urgent = true;
        builder.show();
    }
}
