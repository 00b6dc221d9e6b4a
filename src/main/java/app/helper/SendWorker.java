/*
 * Runs the message service's send loop on the calling thread and logs when the loop returns.
 */
package app.helper;

import android.util.Log;

import org.garlavio.messenger.communication.MessagingService;

public class SendWorker implements Runnable {

    public final MessagingService service;

    public SendWorker(MessagingService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Blocks until the loop ends. The log line marks the worker's exit.
        MessagingService.sendLoop(service);
        Log.d("MessagingService", "sendWorker finished");
    }
}
