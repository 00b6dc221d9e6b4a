/*
 * Runs the message service's receive loop on the calling thread and logs when the loop returns.
 */
package app.helper;

import android.util.Log;

import org.garlavio.messenger.communication.MessagingService;

public class ReceiveWorker implements Runnable {

    public final MessagingService service;

    public ReceiveWorker(MessagingService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Blocks until the loop ends. The log line marks the worker's exit.
        MessagingService.receiveLoop(service);
        Log.d("MessagingService", "recvWorker finished");
    }
}
