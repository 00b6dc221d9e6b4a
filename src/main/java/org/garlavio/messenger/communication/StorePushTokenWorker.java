/*
 * Uploads a stored push registration token to the messaging server in the background. enqueue
 * schedules one unique job that needs a network connection; doWork reads the token from
 * PushTokenStore, logs in over a fresh ProtocolClient connection, then sends a
 * StorePushTokenRequest and waits on TokenStoreListener. The token is cleared from the store only
 * once the second receive reports success; any other outcome returns retry, so WorkManager runs
 * the job again with the token still stored.
 */
package org.garlavio.messenger.communication;

import android.text.TextUtils;
import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.data.PushTokenStore;
import app.helper.ConnectionManager;
import app.helper.ConnectionStopListener;
import app.helper.TokenStoreListener;
import app.helper.MessagingHelper;
import app.crypto.protocol.ProtocolClient;
import app.crypto.protocol.PushProvider;
import app.crypto.protocol.Request;
import request.StorePushTokenRequest;
import app.attachment.AttachmentDataImpl;
import app.protocol.ProtocolSettings;

import java.util.concurrent.atomic.AtomicBoolean;

public class StorePushTokenWorker extends Worker {

	public static void enqueue(Context context) {
		Constraints.Builder constraintsBuilder = new Constraints.Builder();
		constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
		Constraints constraints = constraintsBuilder.build();
		OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(StorePushTokenWorker.class);
		requestBuilder.setConstraints(constraints);
		OneTimeWorkRequest request = requestBuilder.build();
		// REPLACE under the fixed name "STORE_PUSH_TOKEN" cancels a still-pending run, so repeated
		// enqueue calls leave at most one upload queued.
		WorkManager.getInstance(context)
			.enqueueUniqueWork("STORE_PUSH_TOKEN", ExistingWorkPolicy.REPLACE, request);
	}


	@Override
	public ListenableWorker.Result doWork() {
		String registrationId = PushTokenStore.getInstance().getPushToken();
		// A null or empty token returns success rather than retry, so nothing is rescheduled when
		// there is nothing to upload.
		if (TextUtils.isEmpty(registrationId)) {
			// no registration id, nothing to do
			return ListenableWorker.Result.success();
		}

		Context context = getApplicationContext();
		ProtocolClient client = new ProtocolClient();
		boolean tokenStored = false;
		try {
			// The same flag is handed to both listeners and read after each receive: true after
			// the login receive gates the token request, and true after the second receive marks
			// the token as stored.
			AtomicBoolean stopLoop = new AtomicBoolean(false);
			client.connection.connectTimeout = 10000;
			client.connect(ProtocolSettings.host("messenger.example"), ProtocolSettings.port(1443), ConnectionManager.transportSecurity);

			Request request = MessagingHelper.createLoginRequest();
			AttachmentDataImpl fields = (AttachmentDataImpl) request.fields;
			fields.checkKey("NOMESSAGEPUSH");
			fields.values.put("NOMESSAGEPUSH", true);
			client.send(request);

			client.receive(new ConnectionStopListener(stopLoop, context));
			if (stopLoop.get()) {
				// Resetting the flag keeps the login result from being read as the token result;
				// without it tokenStored would be true even if TokenStoreListener never set it.
				stopLoop.set(false);
				client.send(new StorePushTokenRequest(PushProvider.FCM, registrationId));
				client.receive(new TokenStoreListener(stopLoop));
				tokenStored = stopLoop.get();
			}
		}
		catch (Exception e) {
			// ignore
		}
		finally {
			// Runs on every path; an exception swallowed above leaves tokenStored false, so the
			// method ends in retry.
			client.connection.close();
		}

		if (tokenStored) {
			// Clearing the token after confirmation makes the next run hit the empty check and
			// finish at once.
			PushTokenStore.getInstance()
				.setPushToken(null);
			return ListenableWorker.Result.success();
		}
		return ListenableWorker.Result.retry();
	}


	public StorePushTokenWorker(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
	}

}
