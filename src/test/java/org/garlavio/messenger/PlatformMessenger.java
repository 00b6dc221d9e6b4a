package org.garlavio.messenger;

import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.impl.WorkManagerImpl;

import com.android.okhttp.internal.tls.OkHostnameVerifier;

import com.google.firebase.FirebaseApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycleApplication;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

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
import app.widgets.image.WorkerRegistry;
import org.garlavio.messenger.chat.ChatActivity;
import org.garlavio.messenger.communication.MessagingAppObserver;
import org.garlavio.messenger.support.ShadowKilledProcess;
import org.garlavio.messenger.util.barelo.BareloWorker;
import platform.keystore.AndroidKeyStoreProvider;

/**
 * The Application as a device starts it, for the Robolectric host. Each test is a new process, so
 * the process-wide state starts empty and the earlier process's background work has ended; the
 * device keystore is there; and the manifest's FirebaseInitProvider has run before
 * Application.onCreate.
 */
public class PlatformMessenger extends Messenger implements TestLifecycleApplication {
    /** The uncaught exception that ended this process, if one did; the test fails on it. */
    public static volatile Throwable crash;

    @Override
    public void onCreate() {
        newProcess();
        trustStubServer();
        AndroidKeyStoreProvider.install();
        FirebaseApp.initializeApp(this);
        // No handler of an earlier process is left under the app's own.
        Thread.setDefaultUncaughtExceptionHandler(null);
        super.onCreate();
        // As the platform does, an uncaught exception is logged before the app's handler runs.
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.out.println("FATAL EXCEPTION in " + thread);
            e.printStackTrace(System.out);
            crash = e;
            try {
                appHandler.uncaughtException(thread, e);
            } catch (ShadowKilledProcess.ProcessEnded ended) {
                // the process ends here
            }
        });
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /** The test's process ends, and a crash in it fails the test. */
    @Override
    public void afterTest(Method method) {
        endProcess();
        if (crash != null) {
            throw new AssertionError("The app crashed", crash);
        }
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

    /**
     * What a new process starts with: the earlier one's background work has ended, and no
     * singletons or state are left from it.
     */
    public static void newProcess() {
        endProcess();
        crash = null;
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
            // the next WorkManager.initialize makes the new process's own instance
            Field workManager = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
            workManager.setAccessible(true);
            workManager.set(null, null);
            // no activity of an earlier process is alive
            Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            synchronized (delegates.get(null)) {
                ((java.util.Collection<?>) delegates.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The process ends as on a phone, where its threads end with it: this waits, for a bounded
     * time, until the AsyncTask pool and the app's WorkManager run nothing and have nothing
     * queued, closes WorkManager's database, and stops the image workers.
     */
    public static void endProcess() {
        List<ThreadPoolExecutor> executors = new ArrayList<>();
        executors.add((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR);
        WorkManagerImpl work = WorkManagerImpl.getInstance();
        if (work != null) {
            executors.add((ThreadPoolExecutor) work.getConfiguration().getExecutor());
            executors.add((ThreadPoolExecutor) work.getConfiguration().getTaskExecutor());
        }
        long end = System.currentTimeMillis() + 20000;
        for (ThreadPoolExecutor executor : executors) {
            while ((executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        if (work != null) {
            work.getWorkDatabase().close();
        }
        synchronized (WorkerRegistry.workers) {
            for (BareloWorker worker : WorkerRegistry.workers.values()) {
                worker.setState(BareloWorker.WorkerState.STOPPED);
                try {
                    worker.workerThread.join(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            WorkerRegistry.workers.clear();
        }
    }
}
