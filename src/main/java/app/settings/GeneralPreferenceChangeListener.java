/*
 * Handles a change of the theme preference. It maps the new value to a theme, applies it across
 * the app, reapplies the theme resource on the hosting settings activity, and navigates up to the
 * parent screen.
 */
package app.settings;

import android.preference.Preference;

import app.data.AppSettings;

import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.settings.GeneralSettingsFragment;
import org.garlavio.messenger.settings.SettingsActivity;

public class GeneralPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    public final GeneralSettingsFragment fragment;

    public GeneralPreferenceChangeListener(GeneralSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        AppSettings.Theme theme = AppSettings.Theme.fromCode(newValue.toString());

        Messenger.applyConfig(theme);
        ((SettingsActivity) fragment.getActivity()).applyThemeResource();

        GeneralSettingsFragment.navigateUpToParent(fragment);

        // Returning true lets the new value be saved.
        return true;
    }
}
