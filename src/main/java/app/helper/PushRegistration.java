package app.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.data.AppSettings;
import app.data.PushTokenStore;
import app.crypto.protocol.CryptoRuntimeException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;

import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.R;
import org.garlavio.messenger.communication.PeriodicSyncWorker;
import org.garlavio.messenger.communication.RemovePushTokenWorker;
import org.garlavio.messenger.communication.StorePushTokenWorker;

/**
 * Methods for configuring push methods
 */
public final class PushRegistration {
    /**
     * Updates the push method and stores the push token if one exists
     */
    public static void setUpPush(Context context) {
        // The push method is settled before any token is stored.
        updatePushMethod(context);
        // A token is stored only when the check on it passes.
        if(!TextUtils.isEmpty(PushTokenStore.getInstance().getPushToken()))
            StorePushTokenWorker.enqueue(context);
    }

    /**
     * Checks the current push mode and updates FCM availability if changed.
     * @param context App context
     */
    public static void updatePushMethod(Context context) {
        // The resolved method is saved only when it differs from the requested one.
        AppSettings.PushMethod requested = AppSettings.getInstance().getPushMethod();
        AppSettings.PushMethod resolved = resolvePushMethod(context, requested);

        // If the resolved push method varies from the requested one (e.g. if Google Play Services is missing but
        // FCM is requested by the user) then save it.
        if(resolved != requested) {
            AppSettings settings = AppSettings.getInstance();
            SharedPreferences.Editor editor = settings.prefs.edit();
            editor.putString(settings.getStringRes(R.string.key_push_method), resolved.code);
            // commit is synchronous; failing to save throws, so the unsaved method is never
            // applied.
            if(!editor.commit())
                throw new CryptoRuntimeException("Could not save preferences");
        }

        // Applied on every call, even when the method did not change.
        applyPushMethod(resolved);
    }

    /**
     * Activates the specified push method
     * @param method new push method
     */
    public static void applyPushMethod(AppSettings.PushMethod method) {
        // Only FCM and PERIODIC take effect; other methods change nothing.
        switch (method) {
            case FCM: {
                // cancel the alarm checks
                PeriodicAlarmReceiver.unregister();
                Context androidContext = Messenger.getInstance();
                AlarmManager am = (AlarmManager) androidContext.getSystemService(Context.ALARM_SERVICE);
                if (am != null) {
                    // Request code 1 and the action must match the intent used when the alarm was
                    // set, or cancel matches nothing.
                    am.cancel(PendingIntent.getBroadcast(androidContext, 1,
                            new Intent("org.garlavio.messenger.ACTION_CHECK_MESSAGES"),
                            PendingIntent.FLAG_CANCEL_CURRENT));
                }

                // stop the periodic worker
                WorkManager.getInstance(Messenger.getInstance()).cancelUniqueWork("SYNC_MESSAGES_PERIODIC");

                // enable firebase auto init
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                break;
            }
            case PERIODIC: {
                // disable firebase auto init and remove the push token
                FirebaseMessaging.getInstance().setAutoInitEnabled(false);
                Messenger context = Messenger.getInstance();
                Constraints.Builder removeConstraintsBuilder = new Constraints.Builder();
                removeConstraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
                Constraints removeConstraints = removeConstraintsBuilder.build();
                OneTimeWorkRequest.Builder removeRequestBuilder = new OneTimeWorkRequest.Builder(RemovePushTokenWorker.class);
                removeRequestBuilder.setConstraints(removeConstraints);
                OneTimeWorkRequest removeRequest = removeRequestBuilder.build();
                // Queued under the fixed name REMOVE_PUSH_TOKEN with REPLACE, so repeated switches
                // keep a single removal.
                WorkManager.getInstance(context).enqueueUniqueWork("REMOVE_PUSH_TOKEN", ExistingWorkPolicy.REPLACE, removeRequest);

                // enable the alarm manager task
                PeriodicAlarmReceiver.register();
                // Register comes before scheduleCheck so the first check can be received.
                PeriodicAlarmReceiver.scheduleCheck();

                // start the periodic worker
                Messenger workerContext = Messenger.getInstance();
                Constraints.Builder syncConstraintsBuilder = new Constraints.Builder();
                syncConstraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
                Constraints syncConstraints = syncConstraintsBuilder.build();
                // 900000 ms is 15 minutes, the same window shouldSync uses to skip alarm syncs
                // after periodic activity.
                PeriodicWorkRequest.Builder syncRequestBuilder = new PeriodicWorkRequest.Builder(PeriodicSyncWorker.class, 900000L, TimeUnit.MILLISECONDS);
                syncRequestBuilder.setConstraints(syncConstraints);
                syncRequestBuilder.setInitialDelay(5L, TimeUnit.MINUTES);
                PeriodicWorkRequest syncRequest = syncRequestBuilder.build();
                // REPLACE under SYNC_MESSAGES_PERIODIC keeps one periodic sync however often
                // PERIODIC is applied.
                WorkManager.getInstance(workerContext).enqueueUniquePeriodicWork("SYNC_MESSAGES_PERIODIC", ExistingPeriodicWorkPolicy.REPLACE, syncRequest);
                Log.d("PeriodicSyncWorker", "Request enqueued");
                break;
            }
        }
    }

    /**
     * Gets the push method that should be used considering the availability of Google Play Services.
     * @param context App Context
     * @param requestedMethod Requested push method (works only with PERIODIC and FCM)
     * @return PERIODIC if the requested method is FCM and Google Play Services is missing, otherwise requestedMethod
     */
    public static AppSettings.PushMethod resolvePushMethod(Context context, AppSettings.PushMethod requestedMethod) {
        // Only FCM is checked; every other method is returned unchanged.
        switch (requestedMethod) {
            case FCM: {
                // Only a result of 0 counts as available; any other result falls back to PERIODIC.
                boolean fcmAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context, 12451000) == ConnectionResult.SUCCESS;
                if(!fcmAvailable)
                    return AppSettings.PushMethod.PERIODIC;
            }
        }
        return requestedMethod;
    }
}
