/*
 * Base for the settings screens. It supplies a shared summary updater, a lookup of preferences by
 * string-resource key, and Up-button handling that returns to the settings headers.
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import org.garlavio.messenger.settings.SettingsActivity;

@SuppressWarnings("unused")
public class BasePreferenceFragment extends PreferenceFragment {
    public static SummaryPreferenceChangeListener summaryUpdater = new SummaryPreferenceChangeListener();

    /**
     * Reads the stored string value from the default shared preferences, empty when unset, and
     * feeds it to the shared listener as though it had just changed, so the summary shows the
     * saved value.
     */
    public static void updateSummary(Preference preference) {
        summaryUpdater.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    public Preference findPreferenceById(int categoryId) {
        return findPreference(getString(categoryId));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            Activity activity = getActivity();
            // The host must be a SettingsActivity. In multi-pane mode, finishing leaves the
            // headers in view; otherwise a fresh SettingsActivity is opened.
            if (((SettingsActivity) activity).onIsMultiPane()) {
                activity.finish();
            } else {
                startActivity(new Intent(activity, SettingsActivity.class));
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
