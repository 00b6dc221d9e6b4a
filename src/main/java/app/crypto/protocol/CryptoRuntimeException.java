/*
 * Unchecked crypto failure, used where no checked exception is declared, such as sha256 finding no
 * SHA-256 digest.
 */
package app.crypto.protocol;

public class CryptoRuntimeException extends RuntimeException {
    public CryptoRuntimeException(String detailMessage) {
        super(detailMessage);
    }

    public CryptoRuntimeException(Throwable cause) {
        super(cause);
    }
}
