/*
 * Keeps a persistent protocol connection open while storage is unlocked, with one thread receiving
 * and one sending over a shared ProtocolClient. receiveLoop and sendLoop both get the connection
 * through openConnection, which serialises connect attempts and spaces them by a doubling
 * reconnect delay. Any failure closes the connection, so the next pass reconnects. Wake requests
 * raise a pending-job counter under lock, signal the send loop's condition and interrupt both
 * threads. The service stops itself after three minutes in the background or when login fails.
 */
package org.garlavio.messenger.communication;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import app.crypto.protocol.EmptyProtocolListener;
import app.crypto.protocol.ProtocolClient;
import app.crypto.protocol.ProtocolVersion;
import app.crypto.protocol.Request;
import request.PingRequest;
import app.data.MessageStore;
import app.helper.AppUtils;
import app.helper.ConnectionManager;
import app.helper.MessagingAdapter;
import app.helper.MessagingState;
import app.helper.NetworkStateReceiver;
import app.helper.ReceiveWorker;
import app.helper.SendWorker;
import app.helper.MessagingHelper;
import app.lock.AppLockManager;
import app.protocol.ProtocolSettings;
import app.attachment.AttachmentDataImpl;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.garlavio.messenger.Messenger;

public class MessagingService extends Service implements MessagingAdapter.AdapterHost {

    private static final String ACTION_NETWORK_AVAILABLE = "org.garlavio.messenger.ACTION_NETWORK_AVAILABLE";
    private static final String ACTION_NETWORK_LOST = "org.garlavio.messenger.ACTION_NETWORK_LOST";
    private static final String ACTION_PENDING_MESSAGE = "org.garlavio.messenger.ACTION_PENDING_MESSAGE";
    private static final String ACTION_PENDING_MESSAGE_ACK = "org.garlavio.messenger.ACTION_PENDING_MESSAGE_ACK";
    private static final String ACTION_PENDING_ATTACHMENT = "org.garlavio.messenger.ACTION_PENDING_ATTACHMENT";
    private static final String TAG = "MessagingService";

    /**
     * The reconnect delay starts at 2.5 s and doubles after each failed attempt, capped at 300 s:
     * 2.5, 5, 10, 20, 40, 80, 160, then 300.
     */
    private static final long DEFAULT_RECONNECT_DELAY = 2500L;
    private static final long MAX_RECONNECT_DELAY = 300000L;
    /**
     * The send loop treats a connection with no activity mark for 90 s as dead. It pings after 15
     * s without activity and stops the service after 180 s in the background.
     */
    private static final long MAX_CONNECTION_IDLE = 90000L;
    private static final long PING_FREQUENCY = 15000L;
    private static final long MAX_INACTIVE_TIME = 180000L;

    /**
     * Guarded by connectionLock. Null means no open connection, and openConnection creates one on
     * demand.
     */
    public ProtocolClient connection;
    public final Object connectionLock = new Object();

    /**
     * Time of the last connect attempt in ms. 0 means none yet, so the first attempt never waits.
     */
    public long lastConnectAttempt;
    public long reconnectDelay = DEFAULT_RECONNECT_DELAY;
    /**
     * reconnectLock serialises whole connect attempts between the two threads. delayLock only
     * protects reconnectDelay.
     */
    public final Object reconnectLock = new Object();
    public final Object delayLock = new Object();

    public NetworkStateReceiver networkReceiver;
    public Thread receiveThread;
    public Thread sendThread;

    /**
     * Both loops exit once this is false. onDestroy clears it.
     */
    public AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Records that acquireNetworkMonitor was called, so onDestroy releases the monitor only if it
     * was acquired, and only once.
     */
    public boolean pushRegistered;

    /**
     * lock and condition are created only in onCreate, and only when storage is unlocked.
     * wakeSendLoop and markSendJobsDone rely on them existing.
     */
    public Lock lock;
    public Condition condition;

    /**
     * Starts at 1, so the send loop's first pass skips the wait and runs a send round right away.
     */
    public int pendingSendJobs = 1;

    public static boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) Messenger.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MessagingService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "Service created");

        // All setup below requires unlocked storage. Otherwise the user is prompted to unlock and
        // the service stops itself.
        if(!Messenger.getLockManager().isStorageLocked()) {
            lock = new ReentrantLock();
            condition = lock.newCondition();

            networkReceiver = new NetworkStateReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_NETWORK_AVAILABLE);
            filter.addAction(ACTION_NETWORK_LOST);
            filter.addAction(ACTION_PENDING_MESSAGE);
            filter.addAction(ACTION_PENDING_MESSAGE_ACK);
            filter.addAction(ACTION_PENDING_ATTACHMENT);
            // These are local broadcasts, so only senders inside the app process reach
            // networkReceiver.
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .registerReceiver(networkReceiver, filter);

            AppUtils.acquireNetworkMonitor();
            pushRegistered = true;

            // running is set before the threads start, because both loops exit as soon as
            // isRunning is false.
            running.set(true);
            receiveThread = new Thread(new ReceiveWorker(this));
            receiveThread.start();
            sendThread = new Thread(new SendWorker(this));
            sendThread.start();
        } else {
            Log.d(TAG, "Service stopped because storage is locked");
            AppLockManager.getInstance().showUnlockNotification();
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Service destroy request");
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(networkReceiver);

        if(pushRegistered) {
            AppUtils.releaseNetworkMonitor();
            pushRegistered = false;
        }

        // Clearing running first lets both loops exit and makes closeConnection skip
        // clearConnectionState. The state is cleared once, at the end, after the threads are
        // joined.
        running.set(false);
        closeConnection();
        try {
            // The interrupt breaks a thread out of its sleep or await, and join waits at most 1 s
            // per thread. The current-thread check keeps a worker thread from joining itself.
            if(receiveThread != null && receiveThread != Thread.currentThread()) {
                receiveThread.interrupt();
                receiveThread.join(1000L);
            }
        } catch(InterruptedException e) {
            // ignore
        }

        try {
            if(sendThread != null && sendThread != Thread.currentThread()) {
                sendThread.interrupt();
                sendThread.join(1000L);
            }
        } catch(InterruptedException e) {
            // ignore
        }

        clearConnectionState();

        Log.d(TAG, "Service destroyed");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service started");
        // While storage is locked, START_NOT_STICKY keeps the system from recreating the service
        // after it is killed.
        if(Messenger.getLockManager().isStorageLocked()) {
            return START_NOT_STICKY;
        }
        // If the delay had backed off, it is reset and both threads are interrupted, so a
        // reconnect wait ends now. At the default delay nothing is interrupted.
        if(resetDelayIfChanged()) {
            interruptLoops();
        }
        return START_STICKY;
    }

    @Override
    public void onIdle() {
        wakeSendLoop();
    }

    public void onNewMessage() {
        Log.d(TAG, "New incoming message");
        wakeSendLoop();
    }

    public void onPendingMessage() {
        Log.d(TAG, "Pending message");
        wakeSendLoop();
    }

    public void onPendingAttachment() {
        Log.d(TAG, "Pending attachment receive request");
        wakeSendLoop();
    }

    @Override
    public Context getContext() {
        return super.getApplicationContext();
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    /**
     * Waits up to 60 s for a wake when no jobs are pending, then either pings or runs a send
     * round. Example: with 3 pending jobs, the count 3 is read, sendRound runs, and
     * markSendJobsDone(3) subtracts only those. Wakes that arrived during the round leave the
     * count above 0, which triggers another round.
     */
    public static void sendLoop(MessagingService service) {
        boolean hasPendingJobs;
        ProtocolClient connection;
        while(service.isRunning()) {

            service.lock.lock();
            try {
                if(service.pendingSendJobs == 0) {
                    try {
                        // await returns on signal, timeout or interrupt, and the loop continues in
                        // each case. An idle 60 s pass therefore still reaches the ping check.
                        service.condition.await(60000L, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // nothing to do here
                    }
                }
                hasPendingJobs = (service.pendingSendJobs > 0);
            } finally {
                service.lock.unlock();
            }

            if(!service.isRunning()) {
                break;
            }

            // The backgrounded time, or 0 while in the foreground, is checked against the 180 s
            // limit. On timeout the service stops itself and the loop ends.
            long lastUse = MessagingAppObserver.getBackgroundedAt();
            if(ConnectionManager.isTimedOut(lastUse, MAX_INACTIVE_TIME)) {
                service.stopSelf();
                break;
            }

            // Sleeps inside openConnection for any remaining reconnect delay when no connection
            // exists. A null result means the attempt failed, and the loop goes round again.
            connection = service.openConnection();
            if(connection != null) {
                // Closing and continuing makes the next pass open a fresh connection instead of
                // using one that has gone silent.
                if (ConnectionManager.isTimedOut(ConnectionManager.getLastActivity(ConnectionManager.TimestampKind.PERSISTENT), MAX_CONNECTION_IDLE)) {
                    Log.d(TAG, "Dead connection detected");
                    service.closeConnection();
                    continue;
                }
                try {
                    if (!hasPendingJobs) {
                        long lastActivity = ConnectionManager.getLastActivity(ConnectionManager.TimestampKind.PERSISTENT);
                        // Pings when no activity has been marked yet or more than 15 s have
                        // passed. For example, activity 20 s ago sends a ping and activity 10 s
                        // ago does not.
                        boolean sendPing = (lastActivity <= 0L) || (System.currentTimeMillis() - lastActivity > PING_FREQUENCY);
                        if (sendPing) {
                            Log.d(TAG, "send PingRequest");
                            connection.send(new PingRequest());
                        }
                    } else {
                        // The count is taken before the round, so only jobs known at that point
                        // are subtracted. Jobs added during the round stay counted.
                        int pendingJobs;
                        service.lock.lock();
                        try {
                            pendingJobs = service.pendingSendJobs;
                        } finally {
                            service.lock.unlock();
                        }

                        MessagingHelper.sendRound(connection, service.getApplicationContext());

                        service.markSendJobsDone(pendingJobs);
                    }
                } catch (Exception e) {
                    if(e instanceof IOException) {
                        Log.d(TAG, "runSendLoop lost connection");
                    } else {
                        Log.d(TAG, "runSendLoop", e);
                    }
                    service.closeConnection();
                }
            }
        }
    }

    /**
     * Called after a connection closes while running, and once in onDestroy, so each new
     * connection starts without the previous session's bookkeeping.
     */
    public final void clearConnectionState() {
        ConnectionManager.setState(ConnectionManager.ConnectionState.DISCONNECTED);
        MessagingState.clearProcessed();
        MessagingState.clearKeyRequests();
        MessageStore.getInstance().clearPendingIdents();
        MessageStore.getInstance().clearPendingTokens();
    }

    /**
     * Expects both threads to have been created. The interrupt cuts short reconnect sleeps and the
     * send loop's await.
     */
    public final void interruptLoops() {
        sendThread.interrupt();
        receiveThread.interrupt();
    }

    public void resetAndWake() {
        resetDelay();
        interruptLoops();
    }

    public void disconnect() {
        closeConnection();
    }

    public final void markSendJobsDone(int count) {
        lock.lock();
        try {
            // A result below 0 is logged and clamped. A negative count would skip the await yet
            // report no jobs, so the loop would spin without waiting.
            pendingSendJobs -= count;
            if(pendingSendJobs < 0) {
                Log.w(TAG, "markSendJobsDone count=" + pendingSendJobs);
                pendingSendJobs = 0;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Also resets the delay and interrupts both threads, so a thread sleeping before a reconnect
     * tries again at once. The count is raised under the same lock the loop holds while checking
     * it. A wake that comes before the await is therefore never lost.
     */
    public final void wakeSendLoop() {
        lock.lock();
        try {
            resetDelay();
            interruptLoops();
            ++pendingSendJobs;
            condition.signal();
        } finally {
            lock.unlock();
        }
    }

    public final long getReconnectDelay() {
        synchronized(delayLock) {
            return reconnectDelay;
        }
    }

    public final void resetDelay() {
        synchronized(delayLock) {
            reconnectDelay = DEFAULT_RECONNECT_DELAY;
        }
    }

    public final boolean resetDelayIfChanged() {
        synchronized(delayLock) {
            if(reconnectDelay != DEFAULT_RECONNECT_DELAY) {
                reconnectDelay = DEFAULT_RECONNECT_DELAY;
                return true;
            }
            return false;
        }
    }

    public final void increaseReconnectDelay() {
        synchronized(delayLock) {
            if(reconnectDelay < MAX_RECONNECT_DELAY) {
                // Doubling stops at the cap: 160 s becomes 300 s, not 320 s.
                reconnectDelay = Math.min(MAX_RECONNECT_DELAY, reconnectDelay * 2L);
            }
        }
    }

    public final void closeConnection() {
        synchronized(connectionLock) {
            if(connection != null) {
                // Closing under connectionLock means getConnection cannot hand the instance to the
                // other thread while it is being closed.
                connection.connection.close();
                connection = null;

                // Shared state is cleared here only while running. During onDestroy it is cleared
                // once, after the threads have stopped.
                if(isRunning()) {
                    clearConnectionState();
                }
            }
        }
    }

    public final ProtocolClient getConnection() {
        synchronized(connectionLock) {
            return connection;
        }
    }

    public final void setConnection(ProtocolClient connection) {
        synchronized(connectionLock) {
            this.connection = connection;
        }
    }

    /**
     * Both loops call this. reconnectLock lets one thread connect while the other waits and then
     * receives the new connection from the early return. Example: with a 5 s delay and the last
     * attempt 2 s ago, the thread sleeps 3 s. An interrupt cuts the sleep short and the attempt
     * goes ahead at once.
     */
    public final ProtocolClient openConnection() {
        synchronized(reconnectLock) {
            ProtocolClient connection = getConnection();
            if(connection != null) {
                return connection;
            }

            if(lastConnectAttempt > 0L) {
                long expectedTime = lastConnectAttempt + getReconnectDelay();
                long diff = expectedTime - System.currentTimeMillis();
                if (diff > 0L) {
                    try {
                        Log.d(TAG, "waitReconnect: " + diff);
                        Thread.sleep(diff);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }

            // Recorded before connecting, so a failed attempt also counts toward the next wait.
            lastConnectAttempt = System.currentTimeMillis();

            ProtocolClient conn = new ProtocolClient();
            try {
                conn.setConnectTimeout(10000);
                conn.connect(ProtocolSettings.host("messenger-server.example"), ProtocolSettings.port(1443), ConnectionManager.transportSecurity);
                login(conn);

                // A successful login resets the delay to 2.5 s before the connection is published
                // to the other thread.
                resetDelay();
                setConnection(conn);

                Log.d(TAG, "Connection established");
                return conn;
            } catch (IOException e) {
                Log.d(TAG, "Could not establish connection", e);
                // Login failures also arrive here as IOException, so they raise the delay too, and
                // the socket they leave open is closed. Callers get null and loop to retry.
                conn.connection.close();
                increaseReconnectDelay();
                return null;
            }
        }
    }

    /**
     * Marks the login request as persistent, sends it, and reads the reply with a listener that
     * only records failure. On failure the service stops itself, and the IOException makes
     * openConnection treat the failure like a network error. On success while running, the state
     * becomes connected and activity is marked, which restarts the 90 s idle clock.
     */
    public final void login(ProtocolClient connection) throws IOException {
        Request request = MessagingHelper.createLoginRequest();
        AttachmentDataImpl data = (AttachmentDataImpl) request.fields;
        data.checkKey("PERSISTENT");
        data.fields.put("PERSISTENT", true);

        AtomicBoolean failed = new AtomicBoolean(false);
        connection.send(request);
        // failed is read as soon as receive returns, so only failures reported during this call
        // count.
        connection.receive(new EmptyProtocolListener() {

            @Override
            public void onLoginFailed() {
                failed.set(true);
                AppUtils.showLoginFailure(getApplicationContext());
            }

            @Override
            public void onRequestFailed(ProtocolVersion version) {
                // Ordinal 1 additionally shows the old-version error; any failed request fails
                // the login.
                if(version.ordinal() == 1) {
                    AppUtils.showOldVersionError(getApplicationContext());
                }
                failed.set(true);
            }
        });

        if(failed.get()) {
            stopSelf();
            throw new IOException("Login failed");
        } else if(isRunning()) {
            ConnectionManager.setState(ConnectionManager.ConnectionState.CONNECTED);
            ConnectionManager.markActivity(ConnectionManager.TimestampKind.PERSISTENT);
        }
    }

    @Override
    public void scheduleWork() {
        // Each activity mark from the adapter restarts the send loop's 90 s dead-connection check
        // and its 15 s ping timer.
        ConnectionManager.markActivity(ConnectionManager.TimestampKind.PERSISTENT);
    }

    /**
     * Keeps the receive thread on the connection. Each pass gets or opens a connection and reads
     * from it with a fresh MessagingAdapter until receive returns or throws. A throw closes the
     * connection for both loops. A null from openConnection makes the loop retry at once, with the
     * wait inside openConnection providing the spacing.
     */
    public static void receiveLoop(MessagingService service) {
        ProtocolClient connection;

        while(service.isRunning()) {
            connection = service.openConnection();
            if (connection != null) {
                MessagingAdapter adapter = new MessagingAdapter(service);
                try {
                    connection.receive(adapter);
                } catch (Exception e) {
                    if(e instanceof IOException) {
                        Log.d(TAG, "runRecvLoop lost connection");
                    } else {
                        Log.d(TAG, "runRecvLoop", e);
                    }
                    service.closeConnection();
                }
            }
        }
    }
}
