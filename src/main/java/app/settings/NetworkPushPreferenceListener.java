/*
 * Checks a newly chosen push method before it is saved. If the device resolves the request to a
 * different method, a toast says it is unsupported and the change is rejected. Otherwise the
 * summary, the refresh preference and the push registration are updated to match.
 */
package app.settings;

import android.preference.Preference;
import android.widget.Toast;

import app.data.AppSettings;
import app.helper.PushRegistration;

import org.garlavio.messenger.R;
import org.garlavio.messenger.settings.NetworkSettingsFragment;

public class NetworkPushPreferenceListener implements Preference.OnPreferenceChangeListener {
    public final NetworkSettingsFragment fragment;

    public NetworkPushPreferenceListener(NetworkSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        AppSettings.PushMethod desiredPush = AppSettings.PushMethod.fromCode(newValue.toString());
        AppSettings.PushMethod actualPush = PushRegistration.resolvePushMethod(fragment.getActivity(), desiredPush);

        // Returning false keeps the previously stored value.
        if (actualPush != desiredPush) {
            Toast.makeText(fragment.getActivity(), R.string.push_method_not_supported, Toast.LENGTH_LONG).show();
            return false;
        }

        // A preference holds a single change listener, so the summary update has to be called here
        // explicitly.
        BasePreferenceFragment.summaryUpdater.onPreferenceChange(preference, newValue);

        Preference pushRefresher = fragment.findPreferenceById((R.string.key_push_refresh));
        NetworkSettingsFragment.updatePushPreference(fragment, pushRefresher, desiredPush);

        PushRegistration.applyPushMethod(desiredPush);

        return true;
    }
}
