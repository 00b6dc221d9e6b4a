/*
 * Holds one contact's key material as the decrypted bytes from ContactDao.readKeys and turns them
 * into key objects only when asked.
 */
package app.data;

import java.security.PublicKey;

import javax.crypto.SecretKey;

import app.crypto.protocol.CryptoException;
import app.crypto.protocol.CryptoUtil;

public class ContactKeys {
    public int flags;
    public byte[] publicKey;
    public byte[] recvKey;
    public byte[] sendKey;
    public long sendKeyTimestamp;

    /**
     * Returns null both when no key is stored and when decoding fails, so callers cannot tell
     * these cases apart.
     */
    public PublicKey getPublicKey() {
        try {
            return publicKey != null ? CryptoUtil.decodePublicKey(publicKey) : null;
        } catch (CryptoException e) {
            return null;
        }
    }

    /**
     * The stored bytes are wrapped as a Blowfish key; returns null when no receive key has been
     * set.
     */
    public SecretKey getRecvKey() {
        return recvKey == null ? null : CryptoUtil.toBlowfishKey(recvKey);
    }

    public SecretKey getSendKey() {
        return sendKey == null ? null : CryptoUtil.toBlowfishKey(sendKey);
    }
}
