/*
 * Tracks whether the app is in the foreground, from lifecycle start and stop events, and when it
 * last went to the background. Both values are guarded by the class lock, so the service's send
 * loop reads them as one consistent pair.
 */
package org.garlavio.messenger.communication;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class MessagingAppObserver implements LifecycleObserver {

    public static boolean inBackground = true;
    public static long backgroundedAt;

    public static long getBackgroundedAt() {
        synchronized(MessagingAppObserver.class) {
            // Returns 0 while in the foreground. Before any stop event, inBackground is true but
            // backgroundedAt is still 0, so 0 is returned then as well.
            return (inBackground) ? backgroundedAt : 0L;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        synchronized(MessagingAppObserver.class) {
            inBackground = false;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        synchronized(MessagingAppObserver.class) {
            inBackground = true;
            backgroundedAt = System.currentTimeMillis();
        }
    }
}
