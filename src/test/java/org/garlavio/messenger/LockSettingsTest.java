/*
 * Robolectric tests of the settings screens: the app lock and storage lock under security, the
 * theme under general, the push method and refresh under network, and the ringtone summary under
 * notifications. Each test creates an account, opens a settings fragment with the settings helper,
 * and changes preferences through toggle or change. Password prompts that follow a toggle are
 * answered with enterPassword. The lock tests mix in app restarts and launches to check which
 * activity the app starts with, and which state survives a restart.
 */
package org.garlavio.messenger;

import static org.garlavio.messenger.support.Flow.account;
import static org.garlavio.messenger.support.Flow.change;
import static org.garlavio.messenger.support.Flow.click;
import static org.garlavio.messenger.support.Flow.enterPassword;
import static org.garlavio.messenger.support.Flow.lastToast;
import static org.garlavio.messenger.support.Flow.launch;
import static org.garlavio.messenger.support.Flow.settings;
import static org.garlavio.messenger.support.Flow.toggle;
import static org.garlavio.messenger.support.Flow.type;
import static org.garlavio.messenger.support.Flow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.SecurityStore;
import app.helper.PeriodicSync;

import org.garlavio.messenger.security.UnlockActivity;
import org.garlavio.messenger.settings.GeneralSettingsFragment;
import org.garlavio.messenger.settings.NetworkSettingsFragment;
import org.garlavio.messenger.settings.NotificationSettingsFragment;
import org.garlavio.messenger.settings.SecuritySettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class LockSettingsTest {

    /** Enable the app lock, lock now, unlock on the next start, then disable it. */
    @Test
    public void appLock() throws Exception {
        account("A23456789B");
        PreferenceFragment security = settings(SecuritySettingsFragment.class);
        toggle(security, R.string.key_security_app_lock);
        // Two different passwords are refused with a toast, and the lock stays off until they
        // match.
        enterPassword("lock secret", "lock other");
        assertEquals(security.getString(R.string.password_no_match), lastToast());
        enterPassword("lock secret", "lock secret");
        assertTrue(SecurityStore.getInstance().isLockEnabled());
        assertTrue(switchOf(security, R.string.key_security_app_lock).isChecked());

        MainActivity main = (MainActivity) launch();
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_lock).isVisible());
        // Locking from the drawer finishes the main screen.
        nav.getMenu().performIdentifierAction(R.id.nav_lock, 0);
        assertTrue(main.isFinishing());

        // With the lock enabled, the next launch starts the unlock screen.
        UnlockActivity unlock = (UnlockActivity) launch();
        type(unlock, R.id.edit_unlock_password, "wrong secret");
        click(unlock, R.id.button_app_unlock);
        waitUntil(() -> unlock.getString(R.string.security_err_wrong_password).equals(lastToast()));
        // A wrong password leaves the unlock screen open.
        assertFalse(unlock.isFinishing());
        type(unlock, R.id.edit_unlock_password, "lock secret");
        click(unlock, R.id.button_app_unlock);
        waitUntil(unlock::isFinishing);
        // The right password finishes the unlock screen and starts the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(unlock).getNextStartedActivity().getComponent().getClassName());
        PlatformMessenger.restart();
        // Unlocking lasts only until the restart; after it, launching shows the unlock screen
        // again.
        assertEquals(UnlockActivity.class, launch().getClass());

        // Toggling again turns the lock off; no password prompt is answered here.
        toggle(security, R.string.key_security_app_lock);
        assertFalse(SecurityStore.getInstance().isLockEnabled());
        assertEquals(MainActivity.class, launch().getClass());
    }

    /** The storage lock keeps the account unreadable after a restart until the password is given. */
    @Test
    public void storageLock() throws Exception {
        String id = account("A23456789B").accountId;
        PreferenceFragment security = settings(SecuritySettingsFragment.class);
        // The app lock is set up first, since the storage lock prompts for that lock's password.
        toggle(security, R.string.key_security_app_lock);
        enterPassword("lock secret", "lock secret");
        toggle(security, R.string.key_security_storage_lock);
        // A single password is asked for here; a wrong one leaves the storage lock off.
        enterPassword("wrong secret");
        assertFalse(switchOf(security, R.string.key_security_storage_lock).isChecked());
        toggle(security, R.string.key_security_storage_lock);
        enterPassword("lock secret");
        assertTrue(switchOf(security, R.string.key_security_storage_lock).isChecked());

        PlatformMessenger.restart();
        assertTrue(Messenger.getLockManager().isStorageLocked());
        // After the restart the account can't be read until it is unlocked.
        assertNull(Messenger.getAccount());
        // A sync run while storage is locked must post a notification under the id checked below.
        PeriodicSync.runSync(PeriodicSync.SyncTrigger.WORKER, 0);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(2147483643));
        UnlockActivity unlock = (UnlockActivity) launch();
        type(unlock, R.id.edit_unlock_password, "lock secret");
        click(unlock, R.id.button_app_unlock);
        waitUntil(unlock::isFinishing);
        // Unlocking with the password makes the same account readable again.
        assertEquals(id, Messenger.getAccountName());

        // Storage lock is turned off here; after the restart the account can be read without a
        // password.
        toggle(settings(SecuritySettingsFragment.class), R.string.key_security_storage_lock);
        PlatformMessenger.restart();
        assertFalse(Messenger.getLockManager().isStorageLocked());
        assertEquals(id, Messenger.getAccountName());
    }

    @Test
    public void themeAppliesAtOnce() throws Exception {
        account("A23456789B");
        PreferenceFragment general = settings(GeneralSettingsFragment.class);
        // The battery preference's summary is checked before the theme is changed.
        assertEquals(general.getString(R.string.pref_battery_optimized),
                general.findPreference(general.getString(R.string.key_general_battery)).getSummary());
        ListPreference theme = (ListPreference) general.findPreference(general.getString(R.string.key_app_theme));
        assertTrue(change(theme, "1"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    /** Without Play services FCM is refused with the code's toast; the periodic sync stays. */
    @Test
    public void pushMethodAndRefresh() throws Exception {
        account("A23456789B");
        PreferenceFragment network = settings(NetworkSettingsFragment.class);
        ListPreference push = (ListPreference) network.findPreference(network.getString(R.string.key_push_method));
        assertEquals("1", push.getValue());
        // Change to "0" is refused: change returns false, a toast is shown and the value stays
        // "1".
        assertFalse(change(push, "0"));
        assertEquals(network.getString(R.string.push_method_not_supported), lastToast());
        assertEquals("1", push.getValue());

        android.preference.Preference refresh = network.findPreference(network.getString(R.string.key_push_refresh));
        // The click listener is called directly, and the success toast is awaited.
        refresh.getOnPreferenceClickListener().onPreferenceClick(refresh);
        waitUntil(() -> network.getString(R.string.task_success).equals(lastToast()));
    }

    @Test
    public void ringtoneSummary() throws Exception {
        account("A23456789B");
        PreferenceFragment notifications = settings(NotificationSettingsFragment.class);
        android.preference.Preference ringtone = notifications.findPreference(
                notifications.getString(R.string.key_notifications_ringtone));
        // An empty value is accepted, and the summary then shows the silent label.
        assertTrue(change(ringtone, ""));
        assertEquals(notifications.getString(R.string.pref_ringtone_silent), ringtone.getSummary());
    }

    /**
     * Casts the preference found under the key; the key must name a switch or checkbox preference.
     */
    static TwoStatePreference switchOf(PreferenceFragment fragment, int keyRes) {
        return (TwoStatePreference) fragment.findPreference(fragment.getString(keyRes));
    }
}
