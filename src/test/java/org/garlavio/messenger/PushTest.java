/*
 * Tests that messages still reach a phone when the messaging service is not running: the push path
 * and the periodic and one-time sync workers. FirebaseService is built by Robolectric and its
 * callbacks are called directly in place of the push service. Workers are built by hand with
 * params() and their doWork() is run synchronously on the test thread, so no WorkManager
 * scheduling is needed. twoPhonesWithWaitingMessage() sets up shared state for two tests: Bob's
 * phone is active and Alice's message is waiting for it.
 */
package org.garlavio.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.data.AppSettings;
import app.data.PushTokenStore;
import app.helper.PushRegistration;

import org.garlavio.messenger.communication.FirebaseService;
import org.garlavio.messenger.communication.OneTimeSyncWorker;
import org.garlavio.messenger.communication.PeriodicSyncWorker;
import org.garlavio.messenger.communication.StorePushTokenWorker;
import org.garlavio.messenger.support.Devices;
import org.garlavio.messenger.support.Flow;

/** Sync without the service: FCM's wake-up and new token, and the periodic and one-time workers. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** FCM's part is played here: it hands FirebaseService a push, which syncs the waiting message. */
    @Test
    public void pushSyncsWaitingMessage() throws Exception {
        String alice = twoPhonesWithWaitingMessage();
        // create() runs the service's onCreate. The pushed bundle is empty, so the message can
        // only arrive through the sync that the push triggers.
        FirebaseService fcm = Robolectric.buildService(FirebaseService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage(new Bundle()));
        // messagesWith(alice) is read on Bob's phone. The first entry must hold Alice's text.
        assertEquals("hello Bob", MessagingTest.messagesWith(alice).get(0).body);
    }

    /** A new token is stored, and the worker hands it to the server. */
    @Test
    public void newTokenStoredOnServer() throws Exception {
        Flow.server();
        AccountTest.register();
        FirebaseService fcm = Robolectric.buildService(FirebaseService.class).create().get();
        // A new token is first kept locally and then handed on through unique work named
        // STORE_PUSH_TOKEN, as the next two asserts show.
        fcm.onNewToken("push-token");
        assertEquals("push-token", PushTokenStore.getInstance().getPushToken());
        assertEquals(1, WorkManager.getInstance(context()).getWorkInfosForUniqueWork("STORE_PUSH_TOKEN").get().size());
        // The worker is run by hand instead of through WorkManager. A successful run leaves no
        // stored token, so assertNull shows that it was handed on.
        assertEquals(ListenableWorker.Result.success(), new StorePushTokenWorker(context(), params()).doWork());
        assertNull(PushTokenStore.getInstance().getPushToken());
    }

    /** Without Play services the periodic method is in force: its work and the two sync workers. */
    @Test
    public void periodicAndOneTimeSync() throws Exception {
        String alice = twoPhonesWithWaitingMessage();
        // On the Robolectric host the default method is PERIODIC, as the test's own javadoc
        // states.
        assertEquals(AppSettings.PushMethod.PERIODIC, AppSettings.getInstance().getPushMethod());
        // Applying the method enqueues two unique works: the periodic sync and the removal of any
        // push token.
        PushRegistration.applyPushMethod(AppSettings.PushMethod.PERIODIC);
        WorkManager work = WorkManager.getInstance(context());
        assertEquals(1, work.getWorkInfosForUniqueWork("SYNC_MESSAGES_PERIODIC").get().size());
        assertEquals(1, work.getWorkInfosForUniqueWork("REMOVE_PUSH_TOKEN").get().size());

        // The periodic worker's result is not checked here. The message it fetches is what counts.
        new PeriodicSyncWorker(context(), params()).doWork();
        assertEquals(1, MessagingTest.messagesWith(alice).size());
        // The one-time worker must also report success, even after the message has already been
        // fetched.
        assertEquals(ListenableWorker.Result.success(), new OneTimeSyncWorker(context(), params()).doWork());
    }

    /** Alice sends Bob a message while Bob's phone is off; returns Alice's id, on Bob's phone. */
    static String twoPhonesWithWaitingMessage() throws Exception {
        String[] phones = MessagingTest.twoPhones();
        String alice = phones[0];
        String bob = phones[1];
        // Bob's id is the recipient. The two sync rounds run before the switch, so the message has
        // left the sending phone while Bob's phone has not fetched it yet.
        MessagingTest.sendText(bob, "hello Bob");
        MessagingTest.sync();
        MessagingTest.sync();
        // This restarts the app's process with Bob's data and keys in place.
        Devices.use("bob");
        return alice;
    }

    static Context context() {
        // This is the application context that the workers and WorkManager are given.
        return RuntimeEnvironment.getApplication();
    }

    static WorkerParameters params() {
        // Each call makes a new single-thread executor. It serves as both the background executor
        // and the task executor.
        Executor executor = Executors.newSingleThreadExecutor();
        // The arguments are a random work id, empty input, no tags, default runtime extras and run
        // attempt 0. The trailing nulls mean there is no worker factory, progress updater or
        // foreground updater.
        return new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, executor, new WorkManagerTaskExecutor(executor),
                null, null, null);
    }
}
