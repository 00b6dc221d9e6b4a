/*
 * Loads the notification settings and keeps the ringtone preference's summary matched to its
 * value, showing the stored value at once and updating it on each change through the inherited
 * summaryUpdater.
 */
package org.garlavio.messenger.settings;

import android.os.Bundle;
import android.preference.Preference;

import app.settings.BasePreferenceFragment;

import org.garlavio.messenger.R;

public class NotificationSettingsFragment extends BasePreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_notification);
		setHasOptionsMenu(true);

		Preference ringtonePref = findPreferenceById(R.string.key_notifications_ringtone);
		ringtonePref.setOnPreferenceChangeListener(summaryUpdater);
		updateSummary(ringtonePref);
	}

}
