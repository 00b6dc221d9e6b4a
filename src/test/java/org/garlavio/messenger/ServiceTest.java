/*
 * End-to-end tests of MessagingService against the stub server started by Flow.server(). The first
 * test registers two accounts and captures the service intent that the app starts. It then builds
 * the service from that intent and polls with waitUntil until the connection, the status shown on
 * the main screen and a sent message reach their expected states. The second test forces a refused
 * login and checks the notification, the self-stop and the socket count. Both tests poll shared
 * static state in ConnectionManager and the databases, because the service's work runs on
 * background threads.
 */
package org.garlavio.messenger;

import static org.garlavio.messenger.support.Flow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import app.crypto.protocol.CryptoUtil;
import app.data.ContactDao;
import app.helper.ConnectionManager;
import app.helper.ConnectionManager.ConnectionState;

import org.garlavio.messenger.communication.MessagingService;
import org.garlavio.messenger.support.Devices;
import org.garlavio.messenger.support.Flow;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /**
     * The service starts with the app's screens, logs in, keeps the status icon on connected,
     * runs the send rounds that pending work wakes, and disconnects when it stops.
     */
    @Test
    public void serviceConnectsSendsAndStops() throws Exception {
        Flow.server();
        Devices.use("bob");
        // Bob registers first so his account name exists on the server. The test then switches to
        // Alice's phone for the rest of the run.
        AccountTest.register();
        String bob = Messenger.getAccountName();
        Devices.use("alice");
        MainActivity main = AccountTest.register();
        // Registering starts the service. Robolectric only records that start, so the test takes
        // the intent and checks it before building the service from it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MessagingService.class.getName(), started.getComponent().getClassName());

        ServiceController<MessagingService> service = Robolectric.buildService(MessagingService.class, started).create();
        // The service is reported as running, for any code that checks the running services.
        runningService();
        waitUntil(() -> ConnectionManager.getState() == ConnectionState.CONNECTED);
        waitUntil(() -> main.connectionState == ConnectionState.CONNECTED);
        // This moves the last persistent activity 61 s into the past. getState must then report
        // DISCONNECTED, which shows the state follows that timestamp. markActivity resets it so
        // the send below can proceed.
        ConnectionManager.lastActivityTimes[ConnectionManager.TimestampKind.PERSISTENT.ordinal()] -= 61000;
        assertEquals(ConnectionState.DISCONNECTED, ConnectionManager.getState());
        ConnectionManager.markActivity(ConnectionManager.TimestampKind.PERSISTENT);

        ContactDao.getInstance().addContact(bob, "Bob");
        MessagingTest.sendText(bob, "hello Bob");
        // The test waits until bit 8 of the flags of the first message with Bob is set.
        waitUntil(() -> (MessagingTest.messagesWith(bob).get(0).flags & 8) != 0);
        // After the send, Bob's public key is stored with the contact.
        assertNotNull(ContactDao.getInstance().findKeys(bob).getPublicKey());

        // destroy() runs onDestroy, which must leave the connection DISCONNECTED.
        service.destroy();
        assertEquals(ConnectionState.DISCONNECTED, ConnectionManager.getState());
    }

    /**
     * A login the server refuses shows the login failure notification, stops the service and
     * leaves no socket open.
     */
    @Test
    public void refusedLoginNotifies() throws Exception {
        Flow.server();
        AccountTest.register();
        // The stored account is given a random 32-byte session key, so the server refuses the
        // login.
        Messenger.getAccount().sessionKey = CryptoUtil.randomBytes(32);
        // This is the socket count before the service starts. The failed login must bring the
        // count back to it or below.
        long sockets = openSockets();
        ServiceController<MessagingService> service = Robolectric.buildService(MessagingService.class).create();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The test waits for a notification posted under this fixed id.
        waitUntil(() -> shadowOf(notifications).getNotification(2147483644) != null);
        // The service must have called stopSelf itself, not been stopped by the test.
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        waitUntil(() -> openSockets() <= sockets);
        service.destroy();
    }

    /** The sockets this process holds open. */
    static long openSockets() {
        long count = 0;
        // This counts descriptors under /proc/self/fd, which only exists on a Linux host. Socket
        // links read as "socket:" followed by an inode.
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(descriptor.toPath()).toString().startsWith("socket:")) {
                    count++;
                }
            } catch (IOException e) {
                // closed while it was read
            }
        }
        return count;
    }

    /** The platform lists the started service among the running ones. */
    static void runningService() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(RuntimeEnvironment.getApplication(), MessagingService.class);
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // This replaces the shadow's list of running services with this single entry.
        shadowOf(manager).setServices(Collections.singletonList(info));
    }
}
