/*
 * Sets up general settings: the theme preference gets its summary and a change listener, and a
 * battery preference opens the system battery optimization list on API 23 and later, or is removed
 * below that. onResume refreshes that preference's summary each time the screen returns.
 * navigateUpToParent rebuilds the hosting activity's parent stack as a fresh task.
 */
package org.garlavio.messenger.settings;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.provider.Settings;

import androidx.core.app.TaskStackBuilder;

import app.helper.AppUtils;
import app.settings.BasePreferenceFragment;
import app.settings.GeneralPreferenceChangeListener;

import java.util.ArrayList;

import org.garlavio.messenger.R;

@SuppressWarnings("deprecation")
public class GeneralSettingsFragment extends BasePreferenceFragment {

	public static void navigateUpToParent(GeneralSettingsFragment fragment) {
		Activity activity = fragment.getActivity();
		TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(activity);
		taskStackBuilder.addNextIntentWithParentStack(fragment.getActivity().getIntent());
		// Guards the getIntents and PendingIntent steps below, which need at least one intent.
		if (taskStackBuilder.getIntentCount() == 0) {
			throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
		}
		// Index 0 is the outermost parent and the last entry is the activity's own intent, so
		// flags on the first one reset the whole task.
		Intent[] intents = taskStackBuilder.getIntents();
		//New task, clear task, task on home
		intents[0] = new Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		// Request code 1 with FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces
		// its extras.
		PendingIntent pendingIntent = PendingIntent.getActivities(activity, 1, intents, PendingIntent.FLAG_UPDATE_CURRENT, null);
		try {
			// A cancelled pending intent is ignored, leaving the current screen as it is.
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			//Ignored
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_general);
		setHasOptionsMenu(true);

		//Setup theme preference
		Preference themePref = findPreferenceById(R.string.key_app_theme);
		updateSummary(themePref);
		themePref.setOnPreferenceChangeListener(new GeneralPreferenceChangeListener(this));

		//Setup battery optimization preference
		Preference batteryPref = findPreferenceById(R.string.key_general_battery);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			batteryPref.setIntent(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
		} else {
			getPreferenceScreen().removePreference(batteryPref);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		//Update battery preference state
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// True means the app is exempt, which selects the not-optimized summary.
			boolean isIgnoreBatteryOptimizations = AppUtils.isIgnoringBatteryOptimizations(getActivity());
			String summary = getString(
					isIgnoreBatteryOptimizations ? R.string.pref_battery_not_optimized :
							R.string.pref_battery_optimized);

			Preference batteryPref = findPreferenceById(R.string.key_general_battery);
			batteryPref.setSummary(summary);
		}
	}

}
