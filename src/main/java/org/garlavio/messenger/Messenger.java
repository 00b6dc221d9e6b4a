/*
 * Application object that initialises process-wide services and keeps shared static state.
 * onCreate runs only in the main process: it installs crash tracking, theme, lifecycle observers
 * and WorkManager, then sets up push if storage is unlocked and an account exists. The account is
 * loaded lazily and cached. A pending target string is guarded by a counter token so only its
 * latest setter can clear it. All shared statics are accessed under the Messenger class lock.
 */
package org.garlavio.messenger;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import app.crash.ActivityTracker;
import app.crash.CrashHandler;
import app.crash.CrashReporter;
import app.crypto.protocol.Identity;
import app.data.AccountStore;
import app.data.AppSettings;
import app.data.CryptoException;
import app.helper.AppLifecycleCallbacks;
import app.helper.PushRegistration;
import app.lock.AppLockManager;

import org.garlavio.messenger.communication.MessagingAppObserver;

public class Messenger extends Application {
    public static Messenger instance;
    public static Identity account;
    /**
     * Incremented by every setPendingTarget call; the current value identifies the latest holder
     * of pendingTarget.
     */
    public static int tokenCounter = 0;
    public static String pendingTarget;

    public static void applyConfig(AppSettings.Theme theme) {
        AppCompatDelegate.setDefaultNightMode(theme.styleId);
    }

    public static AppLockManager getLockManager() {
        return AppLockManager.getInstance();
    }

    public static String getAccountName() {
        Identity identity = getAccount();

        if (identity != null) {
            return identity.accountId;
        }

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        int pid = android.os.Process.myPid();
        boolean mainProcess = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // The main process is the one whose name equals the package name; other processes of the
        // app skip all initialisation below.
        for (RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == pid && this.getPackageName().equals(process.processName)) {
                mainProcess = true;
                break;
            }
        }

        if (!mainProcess)
            return;

        instance = this;

        // A second initialisation in the same process is rejected by throwing, so crash reporting
        // is never set up twice.
        if (CrashReporter.appContext != null) {
            throw new IllegalStateException();
        }

        CrashReporter.appContext = getApplicationContext();
        CrashReporter.tracker = new ActivityTracker();
        this.registerActivityLifecycleCallbacks(CrashReporter.tracker);

        // wrap the existing handler so it is still called after our own
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(defaultHandler));

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        AppSettings config = AppSettings.getInstance();
        AppSettings.Theme theme = config.getTheme();

        Messenger.applyConfig(theme);

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new MessagingAppObserver());
        this.registerActivityLifecycleCallbacks(new AppLifecycleCallbacks());

        Configuration.Builder workConfig = new Configuration.Builder();

        WorkManager.initialize(this, workConfig.build());

        Messenger.getLockManager().onLockTimeout();

        // Push setup needs both unlocked storage and a stored account, since getAccountName
        // returns null without an account.
        if (!Messenger.getLockManager().isStorageLocked() && Messenger.getAccountName() != null) {
            PushRegistration.setUpPush(this);
        }
    }

    public static int getProtocolVersion() {
        return 8;
    }

    /**
     * Loads the account on first use and caches it. A CryptoException or a null load leaves it
     * null, so each later call retries the load.
     */
    public static Identity getAccount() {
        synchronized (Messenger.class) {
            if (account == null) {
                try {
                    account = AccountStore.getInstance().loadAccount();
                } catch (CryptoException e) {
                    // account stays null when it cannot be loaded
                }
            }

            return account;
        }
    }

    public static void setAccount(Identity identity) {
        synchronized (Messenger.class) {
            account = identity;
        }
    }

    /**
     * Stores the target and returns a new token. For example, caller A gets 1 and caller B gets 2;
     * releaseToken(1) then leaves B's target in place, and only releaseToken(2) clears it.
     */
    public static int setPendingTarget(String target) {
        synchronized (Messenger.class) {
            pendingTarget = target;

            return ++tokenCounter;
        }
    }

    public static void releaseToken(int token) {
        synchronized (Messenger.class) {
            if (token == tokenCounter)
                pendingTarget = null;
        }
    }

    public static String getPendingTarget() {
        synchronized (Messenger.class) {
            return pendingTarget;
        }
    }

    /**
     * Throws if onCreate has not set instance, as happens outside the main process.
     */
    public static Messenger getInstance() {
        synchronized (Messenger.class) {
            if (instance == null) {
                throw new IllegalStateException();
            }

            return instance;
        }
    }
}
