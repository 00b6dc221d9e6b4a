package org.garlavio.messenger.communication;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import b.z.g;
import b.z.m;
import b.z.n;
import b.z.v;
import b.z.x.j;

import c.b.a.b.l1.e_2;

import app.data.PushTokenStore;
import app.helper.ConnectionManager;
import app.helper.ConnectionStopListener;
import app.helper.TokenStoreListener;
import app.crypto.protocol.ProtocolClient;
import app.crypto.protocol.PushProvider;
import app.crypto.protocol.Request;
import request.StorePushTokenRequest;
import app.core.common.model.AttachmentDataImpl;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Uploads the stored push token to the server. The stored token is cleared only after the server
 * confirms the store, so a failed run keeps it for the next run.
 */
public class StorePushTokenWorker extends Worker {

	/**
	 * Work is enqueued under the unique name STORE_PUSH_TOKEN with REPLACE, so a new request
	 * replaces any pending one instead of queuing a second upload.
	 */
	public static void enqueue(Context context) {
		b.z.c_2.a_2 constraintsBuilder = new b.z.c_2.a_2();
		constraintsBuilder.c = m.CONNECTED;
		b.z.c_2 constraints = new b.z.c_2(constraintsBuilder);
		v.a_2 requestBuilder = new n.a_2(StorePushTokenWorker.class);
		requestBuilder.c.j = constraints;
		n request = (n) ((n.a_2) requestBuilder).a();
		j.a(context)
			.a("STORE_PUSH_TOKEN", g.REPLACE, request);
	}


	@Override
	public ListenableWorker.a_2 l() {
		String registrationId = PushTokenStore.getInstance().getPushToken();
		if (e_2.c(registrationId)) {
			// no registration id, nothing to do
			return ListenableWorker.a_2.a();
		}

		Context context = a();
		ProtocolClient client = new ProtocolClient();
		boolean tokenStored = false;
		try {
			// One flag serves both receive steps: the token is sent only if the first listener
			// left it true.
			AtomicBoolean stopLoop = new AtomicBoolean(false);
			client.connection.connectTimeout = 10000;
			client.connect("messenger.example", 1443, ConnectionManager.transportSecurity);

			Request request = e_2.c();
			AttachmentDataImpl fields = (AttachmentDataImpl) request.fields;
			fields.checkKey("NOMESSAGEPUSH");
			fields.values.put("NOMESSAGEPUSH", true);
			client.send(request);

			client.receive(new ConnectionStopListener(stopLoop, context));
			if (stopLoop.get()) {
				// Reset before reuse, so tokenStored reflects only the token-store reply and not
				// the earlier result.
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
			// Runs on every path, including exceptions, so the connection is never left open.
			client.connection.close();
		}

		if (tokenStored) {
			PushTokenStore.getInstance()
				.setPushToken(null);
			return ListenableWorker.a_2.a();
		}
		return new ListenableWorker.a_2.b_2();
	}


	public StorePushTokenWorker(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
	}

}
