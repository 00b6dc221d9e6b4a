/*
 * Hosts the settings screens as a header list loaded from resources, shown multi-pane on
 * extra-large screens. Only the four settings fragments and the plain PreferenceFragment pass
 * isValidFragment. The home button navigates to the manifest-declared parent when the superclass
 * does not handle it.
 */
package org.garlavio.messenger.settings;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;

import app.settings.DelegatingPreferenceActivity;

import java.util.List;

import org.garlavio.messenger.R;

public class SettingsActivity extends DelegatingPreferenceActivity {

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onIsMultiPane() {
		// Masks out the size bits of screenLayout: SCREENLAYOUT_SIZE_XLARGE gives multi-pane,
		// while LARGE, being smaller in value, gives single-pane.
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int id = item.getItemId();
		boolean result = super.onMenuItemSelected(featureId, item);
		if (id == android.R.id.home) {
			// Up navigation runs only when the superclass did not already handle home; a missing
			// parent declaration throws.
			if (!result) {
				Intent upIntent = NavUtils.getParentActivityIntent(this);
				if (upIntent == null) {
					throw new IllegalArgumentException("Activity "
							+ SettingsActivity.class.getSimpleName()
							+ " does not have a parent activity name specified." + " (Did you forget to add the "
							+ "android.support.PARENT_ACTIVITY" + " <meta-data>  "
							+ "element in your manifest?)");
				}
				NavUtils.navigateUpTo(this, upIntent);
			}
			// Home always counts as handled.
			result = true;
		}
		return result;
	}

	@Override
	public boolean isValidFragment(String fragmentName) {
		// Any other fragment name is refused.
		return PreferenceFragment.class.getName().equals(fragmentName) ||
				GeneralSettingsFragment.class.getName().equals(fragmentName) ||
				NetworkSettingsFragment.class.getName().equals(fragmentName) ||
				NotificationSettingsFragment.class.getName().equals(fragmentName) ||
				SecuritySettingsFragment.class.getName().equals(fragmentName);
	}

	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		loadHeadersFromResource(R.xml.pref_headers, target);
	}

}
