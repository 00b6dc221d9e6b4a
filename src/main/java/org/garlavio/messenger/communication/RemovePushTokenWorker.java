/*
 * Unregisters the device's push token. It opens a one-off protocol connection, logs in with
 * message pushes disabled, asks the server to clear the token and, once that is confirmed, deletes
 * the Firebase instance id. Any failure along the way returns Result.retry, so WorkManager runs
 * the whole sequence again.
 */
package org.garlavio.messenger.communication;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.crypto.protocol.ProtocolClient;
import request.ClearPushTokenRequest;
import request.LoginRequest;
import app.helper.ConnectionManager;
import app.helper.ServiceStopListener;
import app.helper.TokenClearListener;
import app.helper.MessagingHelper;
import app.protocol.ProtocolSettings;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class RemovePushTokenWorker extends Worker {

    public RemovePushTokenWorker(
            Context context,
            WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        final Context context = getApplicationContext();
        final ProtocolClient connection = new ProtocolClient();

        // Becomes true only when both the login and the clear request report success through
        // result.
        boolean removed = false;
        try {
            AtomicBoolean result = new AtomicBoolean(false);
            connection.setConnectTimeout(10000);
            connection.connect(ProtocolSettings.host("messenger-server.example"), ProtocolSettings.port(1443), ConnectionManager.transportSecurity);
            LoginRequest request = MessagingHelper.createLoginRequest();
            request.addNoMessagePush();
            connection.send(request);
            connection.receive(new ServiceStopListener(result, context));
            if(result.get()) {
                // result is reused and reset to false before the clear request, so only
                // TokenClearListener's answer counts.
                result.set(false);
                connection.send(new ClearPushTokenRequest());
                connection.receive(new TokenClearListener(result));
                removed = result.get();
            }
        } catch(Exception e) {
            // ignore
        } finally {
            // Runs on success and failure alike, so the connection is closed before the local
            // instance id is touched.
            connection.connection.close();
        }

        if(removed) {
            try {
                // An IOException here turns the outcome into a retry, and the retry repeats the
                // server steps as well.
                FirebaseInstanceId.getInstance().deleteInstanceId();
            } catch(IOException e) {
                removed = false;
            }
        }

        return (removed) ? ListenableWorker.Result.success() : ListenableWorker.Result.retry();
    }
}
