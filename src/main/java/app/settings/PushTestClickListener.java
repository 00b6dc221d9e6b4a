/*
 * When the preference is tapped, starts an FcmCheckTask, keeps it on the fragment as refreshTask,
 * and hands the boolean result back to the fragment for display.
 */
package app.settings;

import android.preference.Preference;

import app.helper.FcmCheckTask;
import app.widgets.TypedMarker;

import org.garlavio.messenger.settings.NetworkSettingsFragment;

public class PushTestClickListener implements Preference.OnPreferenceClickListener {
    public final NetworkSettingsFragment fragment;

    public PushTestClickListener(NetworkSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        fragment.refreshTask = new FcmCheckTask(
                new TypedMarker<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        NetworkSettingsFragment.showRefreshResult(fragment, result);
                    }
                });
        fragment.refreshTask.execute();
        // Disabled so another check cannot be started while this one runs.
        preference.setEnabled(false);

        // Returning false leaves further click handling to the preference itself.
        return false;
    }
}
