/*
 * Holds the process-wide connection state and last-activity timestamps in static fields, and sends
 * app-local broadcasts about messages, attachments, network changes and unknown contacts. Callers
 * record state with setState and activity with markActivity. getState combines the stored state
 * with whether MessagingService is running and how recent the PERSISTENT activity is. A real
 * change of state posts stateNotifier to the main thread, which copies the listener set and passes
 * each listener that derived state. The class lock guards state and timestamps, while the listener
 * set is guarded by its own monitor.
 */
package app.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.data.Message;
import app.crypto.protocol.ProtocolClient;
import java.util.HashSet;
import java.util.Set;

import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.communication.MessagingService;

/**
 * Tracks the connection state and sends local broadcasts to Activities
 */
public class ConnectionManager {
    /**
     * Public constant that fixes the socket mode at TLS; nothing in this class reads it.
     */
    public static final ProtocolClient.SocketMode transportSecurity = ProtocolClient.SocketMode.TLS;

    /**
     * One slot per TimestampKind, indexed by ordinal, so a new kind grows the array. Slots start
     * at 0, which getState treats as long ago and isTimedOut treats as never timed out.
     */
    public static long[] lastActivityTimes = new long[TimestampKind.values().length];

    /**
     * Bound to the main looper, so posted notifications run on the UI thread whatever thread
     * called setState.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set semantics drop duplicate registrations of the same listener.
     */
    public static final Set<ConnectionListener> listeners = new HashSet<>();
    /**
     * Raw value from the last setState call; getState may report it as DISCONNECTED instead.
     */
    public static ConnectionState state = ConnectionState.DISCONNECTED;

    /**
     * Reports CONNECTED only if the stored state is CONNECTED, the service is running and
     * PERSISTENT activity was marked within 60000 ms. For example, activity 90000 ms old gives
     * 90000 > 60000, so the result is DISCONNECTED.
     */
    public static ConnectionState getState() {
        ConnectionState localState;

        // Copied under the lock so the checks below use one value without holding the lock during
        // the service query.
        synchronized (ConnectionManager.class) {
            localState = state;
        }

        if(localState == ConnectionState.CONNECTED) {
            boolean serviceRunning = MessagingService.isServiceRunning();
            long lastActivity = getLastActivity(TimestampKind.PERSISTENT);
            // Clamped at 0, so a clock that moved backwards counts as fresh activity rather than
            // giving a negative gap.
            long timeDiff = Math.max(System.currentTimeMillis() - lastActivity, 0);
            // Only report a connection while the MessagingService is running
            if(!serviceRunning || timeDiff > 60000)
                localState = ConnectionState.DISCONNECTED;
        }
        return localState;
    }

    public static long getLastActivity(TimestampKind kind) {
        synchronized (ConnectionManager.class) {
            return lastActivityTimes[kind.ordinal()];
        }
    }

    /**
     * True only for a stamp that was set and is more than timeout ms old, so with timeout 5000 a
     * stamp 6000 ms old gives true.
     */
    public static boolean isTimedOut(long timestamp, long timeout) {
        return timestamp > 0 && System.currentTimeMillis() - timestamp > timeout;
    }

    public static void markActivity(TimestampKind kind) {
        synchronized (ConnectionManager.class) {
            lastActivityTimes[kind.ordinal()] = System.currentTimeMillis();
        }
    }
    /**
     * An IllegalStateException from startService is caught and ignored, so this can return without
     * the service having started.
     */
    public static void startMessagingService() {
        try {
            Context context = Messenger.getInstance();
            Intent intent = new Intent(context, MessagingService.class);
            context.startService(intent);
        } catch(IllegalStateException e) { }
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this process. The deleted and
     * changed variants below use the same INTENT_EXTRA_MESSAGE extra.
     */
    public static void broadcastNewMessage(Context context, Message message) {
        Intent intent = new Intent("org.garlavio.messenger.ACTION_NEW_MESSAGE");
        intent.putExtra("INTENT_EXTRA_MESSAGE", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    public static void broadcastDeletedMessage(Context context, Message message) {
        Intent intent = new Intent("org.garlavio.messenger.ACTION_DELETED_MESSAGE");
        intent.putExtra("INTENT_EXTRA_MESSAGE", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    public static void broadcastChangedMessage(Context context, Message message) {
        Intent intent = new Intent("org.garlavio.messenger.ACTION_CHANGED_MESSAGE");
        intent.putExtra("INTENT_EXTRA_MESSAGE", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    /**
     * This broadcast and the pending-attachment and pending-ack broadcasts carry no extras, so
     * receivers act on the action alone.
     */
    public static void broadcastPendingMessage(Context context) {
        Intent intent = new Intent("org.garlavio.messenger.ACTION_PENDING_MESSAGE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    public static void broadcastPendingAttachment(Context context) {
        Intent intent = new Intent("org.garlavio.messenger.ACTION_PENDING_ATTACHMENT");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastPendingMessageAck(Context context) {
        Intent intent = new Intent("org.garlavio.messenger.ACTION_PENDING_MESSAGE_ACK");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    public static void broadcastNewAttachment(Context context, String token, String file) {
        Intent intent = new Intent("org.garlavio.messenger.ACTION_NEW_ATTACHMENT");
        intent.putExtra("INTENT_EXTRA_TOKEN", token);
        intent.putExtra("INTENT_EXTRA_FILE", file);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    public static void broadcastNetworkAvailable(Context context) {
        Intent intent = new Intent("org.garlavio.messenger.ACTION_NETWORK_AVAILABLE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    public static void broadcastNetworkLost(Context context) {
        Intent intent = new Intent("org.garlavio.messenger.ACTION_NETWORK_LOST");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    public static void broadcastUnknownContact(Context context, String account) {
        Intent intent = new Intent("org.garlavio.messenger.ACTION_UNKNOWN_CONTACT");
        intent.putExtra("INTENT_EXTRA_ACCOUNT", account);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The file id goes under INTENT_EXTRA_MESSAGE_ID, and percent is forwarded with no range
     * check.
     */
    public static void broadcastAttachmentProgress(Context context, long fileID, int percent) {
        Intent intent = new Intent("org.garlavio.messenger.ACTION_ATTACHMENT_PROGRESS");
        intent.putExtra("INTENT_EXTRA_MESSAGE_ID", fileID);
        intent.putExtra("INTENT_EXTRA_PROGRESS", percent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void addListener(ConnectionListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }
    public static void removeListener(ConnectionListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Compares and assigns under the class lock, then posts outside it, so setting the same state
     * twice notifies nobody. Listeners later receive getState's derived value, which can differ
     * from the argument.
     */
    public static void setState(ConnectionState state) {
        boolean changed;

        synchronized (ConnectionManager.class) {
            changed = ConnectionManager.state != state;
            ConnectionManager.state = state;
        }
        if(changed)
            mainHandler.post(stateNotifier);
    }

    public static final Runnable stateNotifier = new Runnable() {
        @Override
        public void run() {
            notifyListeners();
        }
    };

    /**
     * A direct call runs the listeners on the calling thread, not on the main thread.
     */
    public static void notifyListeners() {
        final ConnectionState state = getState();

        Set<ConnectionListener> listenerSnap;
        synchronized (listeners) {
            // The copy lets listeners add or remove themselves inside onStateChanged and keeps the
            // callbacks outside the lock.
            listenerSnap = new HashSet<>(listeners);
        }

        for (ConnectionListener listener : listenerSnap) {
            listener.onStateChanged(state);
        }
    }

    public interface ConnectionListener {
        void onStateChanged(ConnectionState state);
    }

    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED
    }

    public enum TimestampKind {
        PERSISTENT,
        PERIODIC
    }
}
