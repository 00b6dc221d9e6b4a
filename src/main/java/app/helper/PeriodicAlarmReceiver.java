/*
 * Schedules a device-waking alarm 15 minutes ahead that broadcasts ACTION_CHECK_MESSAGES. It also
 * handles that broadcast by running SyncTask under goAsync with a deadline 10 seconds after
 * receipt. The broadcast carries only the action, so it reaches receivers registered for that
 * action, such as the single instance that register adds and unregister removes. All three static
 * methods do nothing below Android M.
 */
package app.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import org.garlavio.messenger.Messenger;

public class PeriodicAlarmReceiver extends BroadcastReceiver {
	public static final String ACTION_CHECK_MESSAGES = "org.garlavio.messenger.ACTION_CHECK_MESSAGES";

	/**
	 * The receiver registered at runtime, or null when none is registered; it is changed only by
	 * the synchronized register and unregister.
	 */
	public static PeriodicAlarmReceiver instance;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The deadline is taken on arrival, 10000 ms from now, and handed to SyncTask as its
		// parameter.
		long endTime = System.currentTimeMillis() + 10000;
		String action = intent.getAction();
		if (action == null) {
			return;
		}

		switch (action) {
			case ACTION_CHECK_MESSAGES:
				// goAsync keeps the broadcast alive after onReceive returns, and SyncTask receives
				// the PendingResult it must finish.
				new SyncTask(goAsync()).execute(endTime);
				break;
		}
	}

	public static void scheduleCheck() {
		Context context = Messenger.getInstance();

		// Nothing is scheduled unless the device runs M or later and the app is exempt from
		// battery optimization; setAndAllowWhileIdle needs API 23.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AppUtils.isIgnoringBatteryOptimizations(context)) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (alarmManager == null) {
				return;
			}

			// Request code 1 with FLAG_CANCEL_CURRENT cancels the previous PendingIntent, and with
			// it any alarm still pending, so at most one check is queued.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1,
					new Intent(ACTION_CHECK_MESSAGES), PendingIntent.FLAG_CANCEL_CURRENT);

			// 15 min
			long delta = 900000L;
			// ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device, and the
			// AllowWhileIdle variant fires even in Doze.
			alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + delta, pendingIntent);

			Log.d("PeriodicAlarmReceiver", "Alarm scheduled");
		}
	}

	/**
	 * This is idempotent, so a second call while an instance exists registers nothing.
	 */
	public static synchronized void register() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (instance == null) {
				instance = new PeriodicAlarmReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(ACTION_CHECK_MESSAGES);
				Messenger.getInstance().registerReceiver(instance, filter);
			}
		}
	}

	public static synchronized void unregister() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (instance != null) {
				Messenger.getInstance().unregisterReceiver(instance);
				instance = null;
			}
		}
	}
}
