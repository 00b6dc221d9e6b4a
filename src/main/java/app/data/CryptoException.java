/*
 * Checked exception carrying a CryptoErrorCode that classifies a cryptographic or keystore
 * failure, optionally wrapping the underlying exception as its cause.
 */
package app.data;

public class CryptoException extends Exception
{
	public CryptoErrorCode errorCode;
	
	
	public CryptoException(CryptoErrorCode errorCode, Throwable t)
	{
		super(t);
		if(errorCode == null)
			throw new NullPointerException();
		
		this.errorCode = errorCode;
	}
	
	public CryptoException(CryptoErrorCode errorCode)
	{
		this.errorCode = errorCode;
	}
	
	@Override
	public String getMessage()
	{
		// Prefixes the code name to the inherited message, so an exception built without a cause
		// reads like CIPHER_INVALID_KEY:null.
		return errorCode.name() + ":" + super.getMessage();
	}
	
	public static enum CryptoErrorCode
	{
		ALGORITHM_NOT_SUPPORTED,
		ALGORITHM_PARAM_INVALID,
		CIPHER_INVALID_BLOCKSIZE,
		CIPHER_INVALID_BUFFER,
		CIPHER_INVALID_KEY,
		CIPHER_INVALID_OUTPUT,
		CIPHER_INVALID_PADDING,
		CIPHER_INVALID_PARAMETER,
		KEYSTORE_NOT_SUPPORTED,
		KEYSTORE_ACCESS_FAILED,
		KEYSTORE_INVALID_CERTIFICATE,
		KEYSTORE_INVALID_ENTRY
	}
	
}
