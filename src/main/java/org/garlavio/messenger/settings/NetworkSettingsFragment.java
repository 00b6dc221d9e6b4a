/*
 * Sets up network settings: the push method preference gets its summary and a change listener, and
 * the push refresh preference gets a click listener and is enabled only while the stored push
 * method is FCM. refreshTask, when set, is detached from the fragment in onDestroy.
 */
package org.garlavio.messenger.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import app.data.AppSettings;
import app.data.AppSettings.PushMethod;
import app.helper.FcmCheckTask;
import app.settings.BasePreferenceFragment;
import app.settings.NetworkPushPreferenceListener;
import app.settings.PushTestClickListener;

import org.garlavio.messenger.R;

public class NetworkSettingsFragment extends BasePreferenceFragment {

	public FcmCheckTask refreshTask;

	public final void applyPushMethod(Preference pushPref, PushMethod method) {
		// Any method other than FCM, including null, disables the preference.
		if (method == PushMethod.FCM) {
			pushPref.setEnabled(true);
		} else {
			pushPref.setEnabled(false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Load Preferences
		addPreferencesFromResource(R.xml.pref_network);
		setHasOptionsMenu(true);

		//Load preference references
		Preference pushPref = findPreferenceById(R.string.key_push_method);

		//Update summary
		updateSummary(pushPref);

		//Add value listeners
		pushPref.setOnPreferenceChangeListener(new NetworkPushPreferenceListener(this));

		//Setup push refresh preference
		Preference refreshPref = findPreferenceById(R.string.key_push_refresh);
		refreshPref.setOnPreferenceClickListener(new PushTestClickListener(this));
		refreshPref.setEnabled(AppSettings.getInstance().getPushMethod() == PushMethod.FCM);
	}

	@Override
	public void onDestroy() {
		if (refreshTask != null) {
			// Clearing the callback keeps a task still running after destruction from reporting
			// back to this fragment.
			refreshTask.callback = null;
		}

		super.onDestroy();
	}

	public static void updatePushPreference(NetworkSettingsFragment fragment,
			Preference preference, PushMethod newValue) {

		fragment.applyPushMethod(preference, newValue);
	}

	public static void showRefreshResult(NetworkSettingsFragment fragment, Boolean result) {
		fragment.showResultToast(result);
	}

	public final void showResultToast(Boolean result) {
		// result must be non-null because the condition unboxes it; true shows the success text
		// and false the failure text.
		int description =
				result ? R.string.task_success : R.string.task_failure;
		Toast.makeText(getActivity(), description, Toast.LENGTH_LONG).show();
	}

}
