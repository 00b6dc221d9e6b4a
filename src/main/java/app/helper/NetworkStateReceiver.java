/*
 * Forwards broadcasts to the messaging service given at construction, chosen by action string.
 * Network available resets and wakes the service, network lost disconnects it, and the three
 * pending-work actions each call one handler on it. The receiver keeps no state besides that
 * service reference.
 */
package app.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.garlavio.messenger.communication.MessagingService;

/**
 * Passes the network and pending-work broadcasts on to the messaging service.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    public final MessagingService service;

    public NetworkStateReceiver(MessagingService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An intent with no action is dropped here, because a switch on a null String would throw
        // NullPointerException. Any other unmatched action falls through the switch and does
        // nothing.
        if (action == null)
            return;

        switch (action) {
            case "org.garlavio.messenger.ACTION_NETWORK_AVAILABLE":
                service.resetAndWake();
                break;
            case "org.garlavio.messenger.ACTION_NETWORK_LOST":
                service.disconnect();
                break;
            case "org.garlavio.messenger.ACTION_PENDING_MESSAGE":
                service.onPendingMessage();
                break;
            case "org.garlavio.messenger.ACTION_PENDING_MESSAGE_ACK":
                service.onNewMessage();
                break;
            case "org.garlavio.messenger.ACTION_PENDING_ATTACHMENT":
                service.onPendingAttachment();
                break;
        }
    }
}
