/*
 * Any received broadcast triggers a reload of the conversation list, without reading the intent.
 */
package app.chat.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.garlavio.messenger.MainActivity;

/**
 * Reloads the conversation list when a new message is announced.
 */
public class MessageReceiver extends BroadcastReceiver {
    /**
     * Held strongly for as long as the receiver stays registered.
     */
    public final MainActivity activity;

    public MessageReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.requestReload();
    }
}
