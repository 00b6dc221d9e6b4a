package org.garlavio.messenger;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.impl.WorkManagerImpl;

import com.android.okhttp.internal.tls.OkHostnameVerifier;

import com.google.firebase.FirebaseApp;

import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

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
        trustStubServer();
        AndroidKeyStoreProvider.install();
        FirebaseApp.initializeApp(this);
        // Threads of an earlier test's process run on in this JVM; on a phone they died with it.
        Set<Thread> earlier = new HashSet<>(Thread.getAllStackTraces().keySet());
        earlier.remove(Thread.currentThread());
        super.onCreate();
        // As the platform does, an uncaught exception is logged before the app's handler runs.
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.out.println("FATAL EXCEPTION in " + thread);
            e.printStackTrace(System.out);
            if (!earlier.contains(thread)) {
                appHandler.uncaughtException(thread, e);
            }
        });
    }

    /**
     * The device's part of TLS: Android's own hostname verifier is the default, and the device
     * trusts the stub server's self-signed certificate.
     */
    public static void trustStubServer() {
        try (InputStream in = new FileInputStream("stubs/server/server.crt")) {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("stub", CertificateFactory.getInstance("X.509").generateCertificate(in));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app's process anew on the same device: files, preferences and keystore stay. */
    public static void restart() {
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** The app removed and installed again: its files, preferences, database and keys are gone. */
    public static void freshInstall() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        for (String prefs : new String[]{"account", "security", context.getPackageName() + "_preferences"}) {
            context.getSharedPreferences(prefs, 0).edit().clear().commit();
        }
        MessengerDbHelper.getInstance().close();
        context.deleteDatabase("messenger.db");
        AndroidKeyStoreProvider.entries.clear();
        restart();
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
        try {
            // no activity of an earlier process is alive
            java.lang.reflect.Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            synchronized (delegates.get(null)) {
                ((java.util.Collection<?>) delegates.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
