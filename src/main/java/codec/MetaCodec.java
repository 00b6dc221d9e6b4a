/*
 * Builds the account's text forms: a spaced hex encoding, and a backup string that createBackup
 * writes and readBackup reverses. createBackup packs the identity's four fields into a bundle,
 * serializes it, encrypts it under a password-derived key and puts the random salt in front.
 * readBackup splits off a salt of the same fixed length, derives the same key, and rebuilds the
 * Identity from the bundle's fields. The field names and the salt length must match in both
 * methods.
 */
package codec;

import android.app.Activity;
import android.content.Intent;

import java.security.KeyPair;

import app.attachment.AttachmentDataImpl;
import app.crypto.protocol.CryptoException;
import app.crypto.protocol.CryptoUtil;
import app.crypto.protocol.Identity;
import app.helper.AppUtils;

import org.garlavio.messenger.about.AboutActivity;

/**
 * Text forms of the account: the key fingerprint and the password-protected backup, which is
 * base64(salt || Blowfish(PBKDF2(password, salt), bundle of the account id, session key and keys)).
 */
public class MetaCodec {
    /**
     * Both methods split salt from ciphertext by this length, so changing it makes earlier backups
     * unreadable.
     */
    private static final int SALT_LENGTH = 16;

    /**
     * Hex digits of data, in groups of groupSize bytes separated by spaces; 0 gives one group.
     */
    public static String encode(byte[] data, int groupSize) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // A space goes before each index that is a positive multiple of groupSize. Example:
            // bytes 0x0A, 0xFF, 0x10 with groupSize 2 give "0AFF 10".
            if (i > 0 && groupSize > 0 && i % groupSize == 0)
                sb.append(' ');
            sb.append(String.format("%02X", data[i]));
        }
        return sb.toString();
    }

    public static String createBackup(String password, Identity identity) throws CryptoException {
        AttachmentDataImpl bundle = new AttachmentDataImpl();
        bundle.putString("ACCOUNT", identity.accountId);
        bundle.putBytes("AUTH", identity.sessionKey);
        bundle.putBytes("PUBKEY", CryptoUtil.encodePublicKey(identity.getPublicKey()));
        bundle.putBytes("PRIVKEY", CryptoUtil.encodePrivateKey(identity.getPrivateKey()));
        // A new salt for each backup means the same password derives a different key, so each
        // backup comes out different.
        byte[] salt = CryptoUtil.randomBytes(SALT_LENGTH);
        byte[] encrypted = CryptoUtil.encryptBlowfish(
                CryptoUtil.deriveKeyFromPassword(password, salt), AttachmentSerializer.serialize(bundle));
        byte[] backup = new byte[salt.length + encrypted.length];
        System.arraycopy(salt, 0, backup, 0, salt.length);
        System.arraycopy(encrypted, 0, backup, salt.length, encrypted.length);
        return AppUtils.encodeBase64(backup);
    }

    public static Identity readBackup(String backupText, String password) throws CryptoException {
        byte[] backup = AppUtils.decodeBase64(backupText.trim());
        // A null decode result, or data no longer than the salt alone, leaves no ciphertext. Such
        // input is rejected before any key derivation.
        if (backup == null || backup.length <= SALT_LENGTH)
            throw new CryptoException(CryptoException.ErrorCode.CRYPTO_INVALID_INPUT);
        byte[] salt = new byte[SALT_LENGTH];
        byte[] encrypted = new byte[backup.length - SALT_LENGTH];
        System.arraycopy(backup, 0, salt, 0, SALT_LENGTH);
        System.arraycopy(backup, SALT_LENGTH, encrypted, 0, encrypted.length);
        AttachmentDataImpl bundle = (AttachmentDataImpl) AttachmentSerializer.deserialize(
                CryptoUtil.decryptBlowfish(CryptoUtil.deriveKeyFromPassword(password, salt), encrypted));
        KeyPair keyPair = new KeyPair(CryptoUtil.decodePublicKey(bundle.getBytes("PUBKEY")),
                CryptoUtil.decodePrivateKey(bundle.getBytes("PRIVKEY")));
        return new Identity(bundle.getString("ACCOUNT"), bundle.getBytes("AUTH"), keyPair);
    }

    public static void showInfo(Activity activity) {
        activity.startActivity(new Intent(activity, AboutActivity.class));
    }
}
