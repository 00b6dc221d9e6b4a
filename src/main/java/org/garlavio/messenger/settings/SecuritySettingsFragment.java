/*
 * Manages two switches, app lock and storage lock, through change listeners. Turning a switch off
 * acts at once and lets it flip only if no CryptoException occurs. Turning one on opens a password
 * dialog and returns false, so the switch stays off until the dialog's callback succeeds and the
 * code checks it itself. Enabling storage lock first requires the current password to pass
 * checkPassword.
 */
package org.garlavio.messenger.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;

import app.data.CryptoException;
import app.helper.AppUtils;
import app.lock.AppLockManager;
import app.settings.BasePreferenceFragment;
import app.ui.DialogBuilder;
import app.ui.DialogShowListener;
import app.ui.PasswordEnterDialog;
import app.ui.PasswordSetDialog;

import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.R;

public class SecuritySettingsFragment extends BasePreferenceFragment {

	public final Preference.OnPreferenceChangeListener appLockListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object o) {
			// A value equal to the current state is accepted without acting, so no dialog or
			// disable step runs for a non-change.
			if (isSwitchUnchanged(preference, o)) {
				return true;
			}
			if ((Boolean) o) {
				return showAppLockSetupDialog();
			} else {
				return disableAppLock();
			}
		}
	};

	public final Preference.OnPreferenceChangeListener storageLockListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object o) {
			if (isSwitchUnchanged(preference, o)) {
				return true;
			}
			if ((Boolean) o) {
				return showStorageUnlockDialog();
			} else {
				return disableStorageLock();
			}
		}
	};

	/**
	 * Rejects anything but a SwitchPreference and a Boolean with IllegalArgumentException; for
	 * example, checked true with new value true gives true, and checked true with false gives
	 * false.
	 */
	public static boolean isSwitchUnchanged(Preference preference, Object o) {
		if (!(preference instanceof SwitchPreference)) {
			throw new IllegalArgumentException();
		}
		if (!(o instanceof Boolean)) {
			throw new IllegalArgumentException();
		}
		return ((SwitchPreference) preference).isChecked() == (Boolean) o;
	}

	public final void enableStorageLock(String password) {
		try {
			// A wrong password shows an error dialog and returns with the switch unchanged.
			if (!Messenger.getLockManager().checkPassword(password)) {
				AppUtils.showDialogFromResource(getActivity(), R.string.dialog_title_error,
						R.string.security_err_wrong_password);
				return;
			}
			// The password is stored as backup and the switch checked only after verification; a
			// CryptoException from either call leaves the switch off.
			AppLockManager.getInstance().setBackupPassword(password);
			((SwitchPreference) findPreferenceById(R.string.key_security_storage_lock)).setChecked(true);
		} catch (CryptoException e) {
			AppUtils.showErrorDialog(getActivity(), e);
		}
	}

	public final boolean showStorageUnlockDialog() {
		PasswordEnterDialog unlockDialog = new PasswordEnterDialog()
				.setTitleResId(R.string.security_text_unlock);
		unlockDialog.callback = new DialogBuilder.PasswordCallback() {
			@Override
			public void onPasswordEntered(String password) {
				onStorageUnlockPasswordSet(SecuritySettingsFragment.this, password);
			}
		};

		unlockDialog.createDialog(getActivity());
		unlockDialog.dialog.setOnShowListener(new DialogShowListener(unlockDialog));
		unlockDialog.dialog.show();
		// False rejects the toggle for now; enableStorageLock checks the switch later if the
		// password passes.
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.pref_security);
		setHasOptionsMenu(true);

		//Add value listeners
		Preference appLockPref = findPreferenceById(R.string.key_security_app_lock);
		appLockPref.setOnPreferenceChangeListener(appLockListener);

		Preference storageLockPref = findPreferenceById(R.string.key_security_storage_lock);
		storageLockPref.setOnPreferenceChangeListener(storageLockListener);
	}

	public final void enableAppLock(String password) {
		try {
			// The switch is checked only after setPassword returns without a CryptoException.
			Messenger.getLockManager().setPassword(password);
			((SwitchPreference) findPreferenceById(R.string.key_security_app_lock)).setChecked(true);
		} catch (CryptoException e) {
			AppUtils.showErrorDialog(getActivity(), e);
		}
	}

	public final boolean disableAppLock() {
		try {
			// The storage key no longer depends on the password, and the password is cleared. If
			// either step throws, false keeps the switch on.
			Messenger.getLockManager().disableLock();
			AppLockManager.getInstance().clearPassword();
		} catch (CryptoException e) {
			AppUtils.showErrorDialog(getActivity(), e);
			return false;
		}
		return true;
	}

	public final boolean showAppLockSetupDialog() {
		PasswordSetDialog passwordDialog = new PasswordSetDialog()
				.setTitleResId(R.string.security_setup_app_lock_title);
		passwordDialog.callback = new DialogBuilder.PasswordCallback() {
			@Override
			public void onPasswordEntered(String password) {
				onAppLockPasswordSet(SecuritySettingsFragment.this, password);
			}
		};

		passwordDialog.createDialog(getActivity());
		passwordDialog.dialog.setOnShowListener(new DialogShowListener(passwordDialog));
		passwordDialog.dialog.show();
		// Same pattern as the storage dialog: the switch is checked later from enableAppLock.
		return false;
	}

	public static void onAppLockPasswordSet(SecuritySettingsFragment fragment, String password) {
		fragment.enableAppLock(password);
	}

	public static void onStorageUnlockPasswordSet(SecuritySettingsFragment fragment, String password) {
		fragment.enableStorageLock(password);
	}

	public final boolean disableStorageLock() {
		try {
			// Unlike disableAppLock, the app-lock password is left set; only disableLock runs.
			Messenger.getLockManager().disableLock();
		} catch (CryptoException e) {
			AppUtils.showErrorDialog(getActivity(), e);
			return false;
		}
		return true;
	}

}
