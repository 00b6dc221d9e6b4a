/*
 * Keeps one account identity in a private SharedPreferences file named "account": the account id,
 * session key, public key and private key are each stored as an encrypted Base64 string made by
 * SecureStorage. saveAccount encrypts all four values and writes them in one synchronous commit.
 * loadAccount reads the four strings back, decrypts them and rebuilds the key pair with
 * CryptoUtil. The two methods must agree on the entry names and on how each key is encoded. A
 * single shared instance comes from getInstance.
 */
package app.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.garlavio.messenger.Messenger;

import app.crypto.protocol.CryptoUtil;
import app.crypto.protocol.Identity;

public class AccountStore {
    public static AccountStore instance = null;

    /**
     * Creates the instance lazily under the class lock, so threads that race on the first call
     * still get the same object.
     */
    public static AccountStore getInstance() {
        synchronized (AccountStore.class) {
            if (instance == null) {
                instance = new AccountStore();
            }

            return instance;
        }
    }

    /**
     * Returns null, not an exception, when any of the four entries is missing, for example before
     * the first saveAccount.
     */
    public Identity loadAccount() throws CryptoException {
        final SharedPreferences prefs = Messenger.getInstance().getSharedPreferences("account", Context.MODE_PRIVATE);

        /* Get store fields */
        final String account = prefs.getString("ACCOUNT_ID", null);
        // The session key is kept under the AUTH_TOKEN entry, the same name that saveAccount
        // writes.
        final String sessionKey = prefs.getString("AUTH_TOKEN", null);
        final String privateKey = prefs.getString("PRIVATE_KEY", null);
        final String publicKey = prefs.getString("PUBLIC_KEY", null);

        if (account == null || sessionKey == null || privateKey == null || publicKey == null) {
            return null;
        }

        /* Decrypt all values */
        final String accountId = SecureStorage.decryptBase64ToString(account);
        final byte[] sessionKeyBytes = SecureStorage.decryptFromBase64(sessionKey);
        final byte[] publicKeyBytes = SecureStorage.decryptFromBase64(publicKey);
        final byte[] privateKeyBytes = SecureStorage.decryptFromBase64(privateKey);

        /* Deserialize keys */
        final PublicKey pubKey;
        final PrivateKey privKey;

        // A decode failure in either key becomes this package's CryptoException with
        // ALGORITHM_NOT_SUPPORTED, whatever the underlying cause was.
        try {
            pubKey = CryptoUtil.decodePublicKey(publicKeyBytes);
            privKey = CryptoUtil.decodePrivateKey(privateKeyBytes);
        } catch (app.crypto.protocol.CryptoException e) {
            throw new CryptoException(CryptoException.CryptoErrorCode.ALGORITHM_NOT_SUPPORTED, e);
        }

        return new Identity(accountId, sessionKeyBytes, new KeyPair(pubKey, privKey));
    }

    /**
     * commit is used instead of apply so the values are on disk before the method returns; the
     * annotation silences the lint warning about that.
     */
    @SuppressLint("ApplySharedPref")
    public void saveAccount(Identity identity) throws CryptoException {
        final String account = SecureStorage.encryptToBase64(identity.accountId);
        final String sessionKey = SecureStorage.encryptBytesToBase64(identity.sessionKey);
        // The public key is encoded through CryptoUtil.encodePublicKey and the private key through
        // getEncoded, and loadAccount decodes each with the matching CryptoUtil decoder.
        final String publicKey = SecureStorage.encryptBytesToBase64(CryptoUtil.encodePublicKey(identity.getPublicKey()));
        final String privateKey = SecureStorage.encryptBytesToBase64(identity.getPrivateKey().getEncoded());

        final SharedPreferences prefs = Messenger.getInstance().getSharedPreferences("account", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();

        edit.putString("ACCOUNT_ID", account);
        edit.putString("PUBLIC_KEY", publicKey);
        edit.putString("PRIVATE_KEY", privateKey);
        edit.putString("AUTH_TOKEN", sessionKey);

        edit.commit();
    }
}
