package app.crypto.protocol;

import codec.AttachmentSerializer;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

public class Identity {

    public String accountId;
    public byte[] sessionKey;
    public KeyPair keyPair;

    public Identity(String accountId, byte[] sessionKey, KeyPair keyPair) {
        this.accountId = accountId;
        this.sessionKey = sessionKey;
        this.keyPair = keyPair;
    }

    /**
     * Validates length and character set of Contact ID String
     *
     * @param accId Account Id to validate
     * @return {@code false}, if accId passed is empty, has invalid length or contains invalid characters.
     */
    public static boolean isValidAccountId(String accId) {
        if (AttachmentSerializer.isEmpty(accId)) return false;
        if (accId.length() != 10) return false;

        for (int i = 0; i < 10; i++) {
            char ch = accId.charAt(i);
            boolean ok = (ch >= '1' && ch <= '9') || (ch >= 'A' && ch <= 'Z') && ch != 'I' && ch != 'O';
            if (!ok) return false;
        }

        return true;
    }

    public PrivateKey getPrivateKey() {
        return keyPair.getPrivate();
    }

    public PublicKey getPublicKey() {
        return keyPair.getPublic();
    }
}
