/*
 * Checked exception that tags each crypto or storage failure with an ErrorCode and can wrap the
 * underlying cause. getMessage prefixes the code's name to the usual message.
 */
package app.crypto.protocol;

public class CryptoException extends Exception {
    public ErrorCode errorCode;
    
    public CryptoException(ErrorCode errorCode, Throwable inner) {
        super(inner);

        if (errorCode == null)
            throw new NullPointerException();

        this.errorCode = errorCode;
    }

    public CryptoException(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
    
    @Override
    public String getMessage() {
        // Without a cause the superclass message is null, so new
        // CryptoException(CRYPTO_INVALID_OUTPUT).getMessage() gives "CRYPTO_INVALID_OUTPUT:null".
        // With a cause it holds the cause's toString().
        return errorCode.name() + ":" + super.getMessage();
    }

    public enum ErrorCode {
        CRYPTO_ALGORITHM_NOT_SUPPORTED,
        CRYPTO_INVALID_BUFFER,
        CRYPTO_INVALID_KEY,
        CRYPTO_INVALID_INPUT,
        CRYPTO_INVALID_OUTPUT,
        CRYPTO_INVALID_SIGNATURE,
        CRYPTO_INVALID_PARAMETER,
        CRYPTO_SIGNATURE_ERROR,
        STORAGE_MISSING_PUBLICKEY,
        STORAGE_MISSING_RECVKEY,
        STORAGE_OPERATION_FAILED,
        MESSAGE_MISSING_BUNDLE,
        DATASET_DECODING_FAILED,
    }
}
