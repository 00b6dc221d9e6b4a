/*
 * Keeps app-lock state in a private "security" preferences file: a password-wrapped or plain
 * storage key, an encrypted password hash and an encrypted lock-enabled flag. Locking wraps the
 * storage key under a password and blanks the plain copy, and resetting does the reverse.
 * verifyPassword unwraps the key to check a password and caches the key on success. The
 * storage-lock switch itself is read from the default preferences instead.
 */
package app.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.helper.AppUtils;

import javax.crypto.SecretKey;

import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.R;

public class SecurityStore
{
	public static SecurityStore instance;
	
	public static SecurityStore getInstance()
	{
		synchronized(SecurityStore.class)
		{
			if(instance==null) instance = new SecurityStore();
			return instance;
		}
	}

	/**
	 * Unwraps the storage key with the password, decrypts the stored lock hash with that key and
	 * checks the password against it. The key is installed only on a match. Any
	 * CryptoException gives false.
	 */
	public boolean verifyPassword(String password)
	{
		try
		{
			SecretKey key = SecureStorage.unwrapKey(password, getPrefs().getString("LOCKED_STORAGE_KEY",null));
			if(SecureStorage.verifyPassword(
				SecureStorage.decryptWithKey(AppUtils.decodeBase64(getLockHash()), key),
				password
			))
			{
				SecureStorage.setCachedKey(key);
				return true;
			}
		}
		catch(CryptoException e) {}

		return false;
	}

	public boolean isLockEnabled() throws CryptoException
	{
		SharedPreferences prefs = getPrefs();
		String val = prefs.getString("APP_LOCK_ENABLED",null);
		String dec = SecureStorage.decryptBase64ToString(val);
		// Any decrypted value other than the string "false" counts as enabled.
		return !Boolean.toString(false).equals(dec);
	}

	public boolean isStorageLockEnabled()
	{
		Messenger app = Messenger.getInstance();
		String key = AppUtils.getString(app, R.string.key_security_storage_lock);
		return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(key, false);
	}

	/**
	 * commit, unlike apply, writes synchronously, so the wrapped key and the blanked STORAGE_KEY
	 * are both saved before the method returns.
	 */
	@SuppressLint("ApplySharedPref")
	public void lockStorageKey(String password) throws CryptoException
	{
		String lockedKey = SecureStorage.encryptWithPassword(password);
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString("LOCKED_STORAGE_KEY",lockedKey);
		editor.putString("STORAGE_KEY","");
		editor.commit();
	}

	/**
	 * Inverse of lockStorageKey: stores the plain wrapped key and blanks LOCKED_STORAGE_KEY in one
	 * commit.
	 */
	@SuppressLint("ApplySharedPref")
	public void resetStorageKey() throws CryptoException
	{
		String plainKey = SecureStorage.wrapStorageKey();
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString("LOCKED_STORAGE_KEY","");
		editor.putString("STORAGE_KEY",plainKey);
		editor.commit();
	}
	
	/**
	 * The hash is encrypted with the current storage key, and the enabled flag is written through
	 * the same editor so both land in one commit.
	 */
	@SuppressLint("ApplySharedPref")
	public void storeLockHash(String password) throws CryptoException
	{
		byte[] hash = SecureStorage.createPasswordHash(password);
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString("APP_LOCK_HASH",SecureStorage.encryptBytesToBase64(hash));
		putLockEnabled(editor,true);
		editor.commit();
	}

	public final void putLockEnabled(SharedPreferences.Editor editor, boolean enabled)
		throws CryptoException
	{
		editor.putString("APP_LOCK_ENABLED",SecureStorage.encryptToBase64(Boolean.toString(enabled)));
	}

	public final String getLockHash() { return getPrefs().getString("APP_LOCK_HASH",null); }
	
	public final SharedPreferences getPrefs() { return Messenger.getInstance().getSharedPreferences("security", Context.MODE_PRIVATE); }
}
