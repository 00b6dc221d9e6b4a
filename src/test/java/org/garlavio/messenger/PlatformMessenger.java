package org.garlavio.messenger;

import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;

import org.robolectric.RuntimeEnvironment;

import app.crash.CrashReporter;
import app.data.AccountStore;
import app.data.AppSettings;
import app.data.ChatSummaryDao;
import app.data.ContactDao;
import app.data.DaoBase;
import app.data.MessageStore;
import app.data.MessengerDbHelper;
import app.data.PushTokenStore;
import app.data.SecureStorage;
import app.data.SecurityStore;
import app.helper.AppUtils;
import app.helper.ConnectionManager;
import app.helper.MessagingState;
import app.helper.NotificationBuilder;
import app.helper.PeriodicAlarmReceiver;
import app.helper.PeriodicSync;
import app.lock.AppLockManager;
import app.ui.RetainedTaskManager;
import org.garlavio.messenger.chat.ChatActivity;
import org.garlavio.messenger.communication.MessagingAppObserver;
import platform.keystore.AndroidKeyStoreProvider;

/**
 * The Application as a device starts it, for the Robolectric host. Each test is a new process, so
 * the process-wide state starts empty; the device keystore is there; and the manifest's
 * FirebaseInitProvider has run before Application.onCreate.
 */
public class PlatformMessenger extends Messenger {
    @Override
    public void onCreate() {
        newProcess();
        AndroidKeyStoreProvider.install();
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }

    /** Starts the app's process anew on the same device: files, preferences and keystore stay. */
    public static void restart() {
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** What a new process starts with: no singletons and no state from an earlier run. */
    public static void newProcess() {
        Messenger.instance = null;
        Messenger.account = null;
        Messenger.tokenCounter = 0;
        Messenger.pendingTarget = null;
        CrashReporter.crashing = false;
        CrashReporter.appContext = null;
        CrashReporter.tracker = null;
        AppLockManager.instance = null;
        SecurityStore.instance = null;
        SecureStorage.cachedKey = null;
        AccountStore.instance = null;
        AppSettings.instance = null;
        PushTokenStore.instance = null;
        MessengerDbHelper.instance = null;
        MessageStore.instance = null;
        ContactDao.instance = null;
        ChatSummaryDao.instance = null;
        DaoBase.openDatabases.clear();
        RetainedTaskManager.instance = null;
        ConnectionManager.state = ConnectionManager.ConnectionState.DISCONNECTED;
        java.util.Arrays.fill(ConnectionManager.lastActivityTimes, 0L);
        MessagingState.pendingReceipts.clear();
        MessagingState.processedMessages.clear();
        MessagingState.pendingKeyRequests.clear();
        MessagingState.notifications.clear();
        NotificationBuilder.channelCreated = false;
        PeriodicSync.lastSync = 0;
        PeriodicAlarmReceiver.instance = null;
        AppUtils.activeCount = 0;
        AppUtils.receiver = null;
        AppUtils.networkCallback = null;
        ChatActivity.sharedPlayer = null;
        ChatActivity.lastPlayerId = -1;
        MessagingAppObserver.inBackground = true;
        MessagingAppObserver.backgroundedAt = 0;
        WorkManagerImpl.setDelegate(null);
    }
}
