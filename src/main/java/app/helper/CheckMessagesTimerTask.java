/*
 * Reports whether Firebase Cloud Messaging can hand out an instance id and token, on a background
 * thread. The answer goes to an optional callback.
 */
package app.helper;

import android.util.Log;

import app.crypto.protocol.ProtocolClient;

import java.util.TimerTask;

/**
 * Timer task that cuts short a message check by closing the connection of the given protocol
 * client. This happens when the timer fires.
 */
public final class CheckMessagesTimerTask extends TimerTask {

    public final ProtocolClient workflow;

    public CheckMessagesTimerTask(ProtocolClient workflow) {
        this.workflow = workflow;
    }

    @Override
    public void run() {
        Log.d("MessagingWorkflow", "checkingMessages interrupted");
        // Closing the connection is what stops a check still in progress. The client object itself
        // stays in place.
        workflow.connection.close();
    }
}
