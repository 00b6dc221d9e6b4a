/*
 * Host for MessagingAdapter. It reports running state from a shared flag, uses the application
 * instance as context, records periodic activity on each scheduled unit of work, and does nothing
 * when idle.
 */
package app.helper;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import org.garlavio.messenger.Messenger;

public final class DefaultAdapterHost implements MessagingAdapter.AdapterHost {
    public final AtomicBoolean running;

    public DefaultAdapterHost(AtomicBoolean running) {
        this.running = running;
    }

    @Override
    public boolean isRunning() {
        // Reads the flag live, so a change made by the owner shows at once in the adapter's
        // isConnected.
        return running.get();
    }

    @Override
    public Context getContext() {
        return Messenger.getInstance();
    }

    @Override
    public void scheduleWork() {
        // Called at the start of every adapter callback; it stamps the PERIODIC activity time.
        ConnectionManager.markActivity(ConnectionManager.TimestampKind.PERIODIC);
    }

    @Override
    public void onIdle() {
    }

}
