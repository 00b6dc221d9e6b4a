/*
 * Encrypts and decrypts app data with a Blowfish CBC storage key, and protects that key with
 * either an RSA root key in the Android keystore or a password. Every ciphertext produced here is
 * an 8-byte random IV followed by the padded Blowfish output, and every decrypt path reads the IV
 * back from that prefix. getOrCreateKey resolves the storage key and caches it in a static field
 * that the encrypt and decrypt paths share. On API 18 and later the key is unwrapped or generated
 * through openKeyStore and the STORAGE_KEY preference. Password helpers use PBKDF2 either to wrap
 * the storage key or to build salted hashes, and JCA failures are rethrown as CryptoException with
 * a matching code.
 */
package app.data;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;

import app.crypto.protocol.CryptoUtil;
import app.data.CryptoException.CryptoErrorCode;
import app.helper.AppUtils;
import app.widgets.image.Transformation;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.garlavio.messenger.Messenger;

public class SecureStorage
{
	/**
	 * Multiplied by 4 in loadStorageKey to request a 256-bit generated key.
	 */
	private static final int BLOCK_SIZE = 64;
	/**
	 * Alias of the RSA key pair that wraps the storage key; openKeyStore creates it on first use.
	 */
	private static final String KEYSTORE_ALIAS = "vtm_root_key";
	
	/**
	 * Storage key returned by getOrCreateKey; getOrCreateKey and setCachedKey read and write it
	 * under the SecureStorage class lock.
	 */
	public static SecretKey cachedKey;
	
	/**
	 * Base64 of the IV-prefixed ciphertext from encrypt; null in gives null out.
	 */
	public static String encryptBytesToBase64(byte[] data)
			throws CryptoException
	{
		if(data == null)
			return null;
		
		return AppUtils.encodeBase64(encrypt(data));
	}
	
	/**
	 * Encrypts the UTF-8 bytes of the string; decryptToString reverses it.
	 */
	public static byte[] encryptToBytes(String data)
			throws CryptoException
	{
		if(data == null)
			return null;
		
		return encrypt(data.getBytes(CryptoUtil.UTF8));
	}
	
	public static String encryptToBase64(String data)
			throws CryptoException
	{
		if(data == null)
			return null;
		
		return AppUtils.encodeBase64(encryptToBytes(data));
	}
	
	/**
	 * Output layout is the 8-byte IV, then the ciphertext. For 10 input bytes PKCS5 pads to 16, so
	 * the array is 8 + 16 = 24 bytes; 16 input bytes gain a full pad block, giving 8 + 24 = 32.
	 */
	public static byte[] encrypt(byte[] data)
			throws CryptoException
	{
		if(data == null)
			return null;
		
		SecretKey key = getOrCreateKey();
		try
		{
			// A fresh IV per call makes equal plaintexts encrypt differently under the same key.
			byte[] iv = generateIv();
			Cipher c = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			// Sizing the array from getOutputSize lets doFinal write straight after the IV, with
			// no second copy.
			int encryptedLen = c.getOutputSize(data.length);
			byte[] output = new byte[iv.length + encryptedLen];
			System.arraycopy(iv, 0, output, 0, iv.length);
			
			// A byte count other than the predicted length is reported as CIPHER_INVALID_OUTPUT
			// instead of returning a partly filled array.
			if(c.doFinal(data, 0, data.length, output, iv.length) != encryptedLen) //finally do the encryption
				throw new CryptoException(CryptoErrorCode.CIPHER_INVALID_OUTPUT);
			return output;
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new CryptoException(CryptoErrorCode.ALGORITHM_NOT_SUPPORTED, e);
		}
		catch(NoSuchPaddingException e)
		{
			throw new CryptoException(CryptoErrorCode.ALGORITHM_NOT_SUPPORTED, e);
		}
		catch(InvalidKeyException e)
		{
			throw new CryptoException(CryptoErrorCode.CIPHER_INVALID_KEY, e);
		}
		catch(BadPaddingException e)
		{
			throw new CryptoException(CryptoErrorCode.CIPHER_INVALID_PADDING, e);
		}
		catch(IllegalBlockSizeException e)
		{
			throw new CryptoException(CryptoErrorCode.CIPHER_INVALID_BLOCKSIZE, e);
		}
		catch(InvalidAlgorithmParameterException e)
		{
			throw new CryptoException(CryptoErrorCode.CIPHER_INVALID_PARAMETER, e);
		}
		catch(ShortBufferException e)
		{
			throw new CryptoException(CryptoErrorCode.CIPHER_INVALID_BUFFER, e);
		}
	}
	
	
	/**
	 * 8 bytes matches the Blowfish block size, which CBC requires as IV length; readIv,
	 * decryptWithKey and unwrapKey assume the same length.
	 */
	public static byte[] generateIv()
	{
		byte[] iv = new byte[8];
		SecureRandom random = new SecureRandom();
		random.nextBytes(iv);
		return iv;
	}
	
	/**
	 * Read the initialization vector (IV) from the stream.
	 */
	public static byte[] readIv(InputStream in)
			throws IOException
	{
		byte[] iv = new byte[8];
		int offset = 0;
		// A single read may return fewer bytes than asked for, so it loops until all 8 are filled;
		// reaching end of stream first raises EOFException.
		while(offset != iv.length)
		{
			int b = in.read(iv, offset, iv.length - offset);
			if(b < 0)
				throw new EOFException();
			offset += b;
		}
		return iv;
	}
	
	/**
	 * Returns the plaintext bytes of a Base64 string produced by encryptBytesToBase64 or
	 * encryptToBase64.
	 */
	public static byte[] decryptFromBase64(String data)
			throws CryptoException
	{
		if(data == null)
			return null;
		
		return decrypt(AppUtils.decodeBase64(data));
	}
	
	public static String decryptBase64ToString(String data)
			throws CryptoException
	{
		if(data == null)
			return null;
		
		return decryptToString(AppUtils.decodeBase64(data));
	}
	
	/**
	 * Inverse of encryptToBytes: decrypts, then decodes the bytes as UTF-8.
	 */
	public static String decryptToString(byte[] data)
			throws CryptoException
	{
		if(data == null)
			return null;
		
		byte[] buffer = decrypt(data);
		return new String(buffer, CryptoUtil.UTF8);
	}
	
	/**
	 * Decrypts with whatever key getOrCreateKey returns, so the data must have been encrypted
	 * under that same key.
	 */
	public static byte[] decrypt(byte[] data)
			throws CryptoException
	{
		SecretKey key = getOrCreateKey();
		
		return decryptWithKey(data, key);
	}
	
	/**
	 * Returns the current storage key encrypted under a key derived from the password, as Base64
	 * of salt(16) | IV(8) | encrypted key, the layout unwrapKey takes apart.
	 */
	public static String encryptWithPassword(String password)
			throws CryptoException
	{
		SecretKey intermediateKey = null;
		try
		{
			// A new salt on each call makes every wrapped result differ, even for the same
			// password.
			byte[] salt = CryptoUtil.randomBytes(16);
			intermediateKey = deriveKey(password, salt);
			
			byte[] iv = generateIv();
			SecretKey key = getOrCreateKey();
			byte[] keyData = key.getEncoded();
			
			//encrypt the key so that the password protects it
			Cipher c = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, intermediateKey, new IvParameterSpec(iv));
			byte[] key_encrypted = c.doFinal(keyData);
			byte[] iv_key_encrypted = CryptoUtil.concat(iv, key_encrypted);
			// The salt goes first because unwrapKey splits off the first 16 bytes and passes the
			// rest, IV included, to decryptWithKey.
			byte[] salt_iv_key_encypted = CryptoUtil.concat(salt, iv_key_encrypted);
			return AppUtils.encodeBase64(salt_iv_key_encypted);
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new CryptoException(CryptoErrorCode.ALGORITHM_NOT_SUPPORTED, e);
		}
		catch(NoSuchPaddingException e)
		{
			throw new CryptoException(CryptoErrorCode.ALGORITHM_NOT_SUPPORTED, e);
		}
		catch(InvalidAlgorithmParameterException e)
		{
			throw new CryptoException(CryptoErrorCode.CIPHER_INVALID_PARAMETER, e);
		}
		catch(InvalidKeyException e)
		{
			throw new CryptoException(CryptoErrorCode.CIPHER_INVALID_KEY, e);
		}
		catch(BadPaddingException e)
		{
			throw new CryptoException(CryptoErrorCode.CIPHER_INVALID_PADDING, e);
		}
		catch(IllegalBlockSizeException e)
		{
			throw new CryptoException(CryptoErrorCode.CIPHER_INVALID_BLOCKSIZE, e);
		}
		finally
		{
			// Runs on success and on failure; intermediateKey is still null here if deriveKey
			// threw.
			CryptoUtil.destroyKey(intermediateKey);
		}
	}
	
	/**
	 * Reverses encryptWithPassword by deriving the same key from password and salt, and returns
	 * the storage key as a Blowfish key without changing cachedKey.
	 */
	public static SecretKey unwrapKey(String password, String wrappedKey)
			throws CryptoException
	{
		SecretKey intermediateKey = null;
		try
		{
			//the 16 byte salt is followed by the encrypted key
			byte[] combined = AppUtils.decodeBase64(wrappedKey);
			byte[] salt = new byte[16];
			// For a 32-byte storage key, padding gives 40 bytes of ciphertext, so combined is 16 +
			// 8 + 40 = 64 bytes and encryptedKey holds the last 48, IV plus ciphertext.
			byte[] encryptedKey = new byte[combined.length - salt.length];
			System.arraycopy(combined, 0, salt, 0, salt.length);
			System.arraycopy(combined, salt.length, encryptedKey, 0, encryptedKey.length);
			
			intermediateKey = deriveKey(password, salt);
			byte[] keyData = decryptWithKey(encryptedKey, intermediateKey);
			return new SecretKeySpec(keyData, "Blowfish");
			
		}
		finally
		{
			CryptoUtil.destroyKey(intermediateKey);
		}
	}
	
	/**
	 * Returns salt(16) followed by a 20-byte PBKDF2 hash (160 bits), 36 bytes in all, the layout
	 * verifyPassword expects.
	 */
	public static byte[] createPasswordHash(String password)
			throws CryptoException
	{
		byte[] salt = CryptoUtil.randomBytes(16);
		byte[] key = hashPassword(salt, password, 100);
		return CryptoUtil.concat(salt, key);
	}
	
	public static boolean verifyPassword(byte[] combined, String password)
			throws CryptoException
	{
		// A null or empty password is rejected before any hashing takes place.
		if(combined == null || password == null || password.isEmpty())
		{
			return false;
		}
		
		//the 16 byte salt is followed by the hash
		byte[] salt = new byte[16];
		byte[] key = new byte[combined.length - salt.length];
		System.arraycopy(combined, 0, salt, 0, salt.length);
		System.arraycopy(combined, salt.length, key, 0, key.length);
		// Recomputes the hash with the stored salt and the same 100 iterations; the count here and
		// in createPasswordHash must stay equal, or stored hashes never match.
		return Arrays.equals(key, hashPassword(salt, password, 100));
	}
	
	/**
	 * PBKDF2 with HMAC-SHA1 giving 160 bits, i.e. 20 bytes, for the given salt and iteration
	 * count.
	 */
	public static byte[] hashPassword(byte[] salt, String password, int iterationCount)
			throws CryptoException
	{
		try
		{
			// Derive the key
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2withHmacSHA1");
			KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterationCount, 160);
			SecretKey key = factory.generateSecret(spec);
			return key.getEncoded();
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new CryptoException(CryptoErrorCode.ALGORITHM_NOT_SUPPORTED, e);
		}
		catch(InvalidKeySpecException e)
		{
			throw new CryptoException(CryptoErrorCode.ALGORITHM_NOT_SUPPORTED, e);
		}
	}
	
	/**
	 * Derives a 256-bit (32-byte) Blowfish key with PBKDF2 and 10000 iterations; the same password
	 * and salt always give the same key, which unwrapKey depends on.
	 */
	public static SecretKey deriveKey(String password, byte[] salt)
			throws CryptoException
	{
		SecretKey secret = null;
		PBEKeySpec derivationSpec = null;
		try
		{
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2withHmacSHA1");
			int iterationCount = 10000;
			int keyLength = 256;
			derivationSpec = new PBEKeySpec(password.toCharArray(), salt, iterationCount, keyLength);
			secret = secretKeyFactory.generateSecret(derivationSpec);
			// Rewraps the derived bytes as a Blowfish key before the factory secret is destroyed
			// in finally.
			return new SecretKeySpec(secret.getEncoded(), "Blowfish");
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new CryptoException(CryptoErrorCode.ALGORITHM_NOT_SUPPORTED, e);
		}
		catch(InvalidKeySpecException e)
		{
			throw new CryptoException(CryptoErrorCode.ALGORITHM_NOT_SUPPORTED, e);
		}
		finally
		{
			if(derivationSpec != null)
				derivationSpec.clearPassword();
			CryptoUtil.destroyKey(secret);
		}
	}
	
	/**
	 * Expects the first 8 bytes to be the IV and the rest the ciphertext, as written by encrypt
	 * and encryptWithPassword.
	 */
	public static byte[] decryptWithKey(byte[] data, SecretKey key)
			throws CryptoException
	{
		if(data == null)
			return null;
		
		try
		{
			Cipher c = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 8));
			return c.doFinal(data, 8, data.length - 8);
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new CryptoException(CryptoErrorCode.ALGORITHM_NOT_SUPPORTED, e);
		}
		catch(NoSuchPaddingException e)
		{
			throw new CryptoException(CryptoErrorCode.ALGORITHM_NOT_SUPPORTED, e);
		}
		catch(InvalidKeyException e)
		{
			throw new CryptoException(CryptoErrorCode.CIPHER_INVALID_KEY, e);
		}
		catch(BadPaddingException e)
		{
			throw new CryptoException(CryptoErrorCode.CIPHER_INVALID_PADDING, e);
		}
		catch(IllegalBlockSizeException e)
		{
			throw new CryptoException(CryptoErrorCode.CIPHER_INVALID_BLOCKSIZE, e);
		}
		catch(InvalidAlgorithmParameterException e)
		{
			throw new CryptoException(CryptoErrorCode.CIPHER_INVALID_PARAMETER, e);
		}
	}
	
	/**
	 * Consumes the 8-byte IV from the stream and returns a stream that decrypts the rest as the
	 * caller reads it.
	 */
	public static InputStream decryptStream(InputStream in)
			throws CryptoException, IOException
	{
		SecretKey key = getOrCreateKey();
		try
		{
			byte[] iv = readIv(in);
			
			Cipher c = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			
			return new CipherInputStream(in, c);
		}
		catch(NoSuchAlgorithmException ex)
		{
			throw new CryptoException(CryptoErrorCode.ALGORITHM_NOT_SUPPORTED, ex);
		}
		catch(NoSuchPaddingException ex)
		{
			throw new CryptoException(CryptoErrorCode.ALGORITHM_NOT_SUPPORTED, ex);
		}
		catch(InvalidKeyException ex)
		{
			throw new CryptoException(CryptoErrorCode.CIPHER_INVALID_KEY, ex);
		}
		catch(InvalidAlgorithmParameterException ex)
		{
			throw new CryptoException(CryptoErrorCode.CIPHER_INVALID_PARAMETER, ex);
		}
	}
	
	/**
	 * Returns the storage key wrapped by the keystore root key, Base64-encoded; below API 18 no
	 * keystore is used and the result is the empty string.
	 */
	public static String wrapStorageKey()
			throws CryptoException
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			return "";
		
		Context context = Messenger.getInstance().getApplicationContext();
		SecretKey storageKey = getOrCreateKey();
		KeyStore ks = openKeyStore(context);
		return AppUtils.encodeBase64(wrapWithRootKey(ks, storageKey.getEncoded()));
	}
	
	public static void setCachedKey(SecretKey cachedKey)
	{
		synchronized(SecureStorage.class)
		{
			SecureStorage.cachedKey = cachedKey;
		}
	}
	
	
	/**
	 * Loads or generates a key only while cachedKey is null; holding the class lock keeps
	 * concurrent first calls from producing two different keys.
	 */
	public static SecretKey getOrCreateKey()
			throws CryptoException
	{
		synchronized(SecureStorage.class)
		{
			if(cachedKey == null)
			{
				//make sure a the storage key is always available. 
				final int api = Build.VERSION.SDK_INT;
				// The keystore path needs API 18, the same level wrapStorageKey checks and
				// createRootKey targets.
				if(api >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				{
					cachedKey = loadStorageKey();
				}
				else
				{
					//generate key based on the class name
					byte[] keyData = SecureStorage.class.getName().getBytes(CryptoUtil.UTF8);
					cachedKey = new SecretKeySpec(keyData, "Blowfish");
				}
			}
			return cachedKey;
		}
	}
	
	/**
	 * Either unwraps the STORAGE_KEY preference with the RSA root key or, when nothing is stored,
	 * generates a new key and stores it wrapped. openKeyStore runs first, so the root key exists
	 * for both branches.
	 */
	public static SecretKey loadStorageKey()
			throws CryptoException
	{
		Context context = Messenger.getInstance().getApplicationContext();
		KeyStore ks = openKeyStore(context);
		
		byte[] wrapped = AppUtils.decodeBase64(SecurityStore.getInstance().getPrefs().getString("STORAGE_KEY", null));
		byte[] clearKeyData = null;
		
		//is there already a key on disk?
		if(wrapped != null)
		{
			//decrypt the key
			try
			{
				// Decryption uses the private half of the root pair; wrapWithRootKey used the
				// public half.
				KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) ks.getEntry(KEYSTORE_ALIAS, null);
				Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				c.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());
				clearKeyData = c.doFinal(wrapped);
			}
			catch(NoSuchAlgorithmException ex)
			{
				throw new CryptoException(CryptoErrorCode.ALGORITHM_NOT_SUPPORTED, ex);
			}
			catch(NoSuchPaddingException ex)
			{
				throw new CryptoException(CryptoErrorCode.ALGORITHM_NOT_SUPPORTED, ex);
			}
			catch(InvalidKeyException ex)
			{
				throw new CryptoException(CryptoErrorCode.CIPHER_INVALID_KEY, ex);
			}
			catch(IllegalBlockSizeException ex)
			{
				throw new CryptoException(CryptoErrorCode.CIPHER_INVALID_BLOCKSIZE, ex);
			}
			catch(BadPaddingException ex)
			{
				throw new CryptoException(CryptoErrorCode.CIPHER_INVALID_PADDING, ex);
			}
			catch(KeyStoreException ex)
			{
				throw new CryptoException(CryptoErrorCode.KEYSTORE_ACCESS_FAILED, ex);
			}
			catch(UnrecoverableEntryException ex)
			{
				throw new CryptoException(CryptoErrorCode.KEYSTORE_INVALID_ENTRY, ex);
			}
		}
		else
		{
			try
			{
				//generate new key data 
				KeyGenerator generator = KeyGenerator.getInstance("Blowfish");
				// 64 * 4 = 256 bits, i.e. a 32-byte key.
				generator.init(BLOCK_SIZE * 4);
				SecretKey key = generator.generateKey();
				clearKeyData = key.getEncoded();
				
				//encrypt using the root key
				byte[] encryptedKey = wrapWithRootKey(ks, clearKeyData);
				
				//store the new key on disk
				String keyStr = AppUtils.encodeBase64(encryptedKey);
				SharedPreferences.Editor edit = SecurityStore.getInstance().getPrefs().edit();
				edit.putString("STORAGE_KEY", keyStr);
				// Written synchronously, so a later load finds this wrapped key instead of
				// generating another one.
				edit.commit();
			}
			catch(NoSuchAlgorithmException ex)
			{
				throw new CryptoException(CryptoErrorCode.ALGORITHM_NOT_SUPPORTED, ex);
			}
		}
		return new SecretKeySpec(clearKeyData, "Blowfish");
	}
	
	/**
	 * RSA-encrypts raw key bytes with the public key from the root entry's certificate;
	 * loadStorageKey reverses it with the matching private key.
	 */
	public static byte[] wrapWithRootKey(KeyStore ks, byte[] clearKey)
			throws CryptoException
	{
		try
		{
			//encrypt using the root key
			KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) ks.getEntry(KEYSTORE_ALIAS, null);
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.ENCRYPT_MODE, entry.getCertificate().getPublicKey());
			return c.doFinal(clearKey);
		}
		catch(NoSuchAlgorithmException ex)
		{
			throw new CryptoException(CryptoErrorCode.ALGORITHM_NOT_SUPPORTED, ex);
		}
		catch(NoSuchPaddingException ex)
		{
			throw new CryptoException(CryptoErrorCode.ALGORITHM_NOT_SUPPORTED, ex);
		}
		catch(InvalidKeyException ex)
		{
			throw new CryptoException(CryptoErrorCode.CIPHER_INVALID_KEY, ex);
		}
		catch(IllegalBlockSizeException ex)
		{
			throw new CryptoException(CryptoErrorCode.CIPHER_INVALID_BLOCKSIZE, ex);
		}
		catch(BadPaddingException ex)
		{
			throw new CryptoException(CryptoErrorCode.CIPHER_INVALID_PADDING, ex);
		}
		catch(KeyStoreException ex)
		{
			throw new CryptoException(CryptoErrorCode.KEYSTORE_ACCESS_FAILED, ex);
		}
		catch(UnrecoverableEntryException ex)
		{
			throw new CryptoException(CryptoErrorCode.KEYSTORE_INVALID_ENTRY, ex);
		}
		
	}
	
	/**
	 * Loads the Android keystore and creates the root key pair when its alias is missing, so
	 * callers can fetch the KEYSTORE_ALIAS entry afterwards.
	 */
	public static KeyStore openKeyStore(Context context)
			throws CryptoException
	{
		try
		{
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);
			if(!ks.containsAlias(KEYSTORE_ALIAS))
			{
				createRootKey(context, KEYSTORE_ALIAS);
			}
			return ks;
		}
		catch(IOException ex)
		{
			throw new CryptoException(CryptoErrorCode.KEYSTORE_ACCESS_FAILED, ex);
		}
		catch(KeyStoreException ex)
		{
			throw new CryptoException(CryptoErrorCode.KEYSTORE_ACCESS_FAILED, ex);
		}
		catch(CertificateException ex)
		{
			throw new CryptoException(CryptoErrorCode.KEYSTORE_INVALID_CERTIFICATE, ex);
		}
		catch(NoSuchAlgorithmException ex)
		{
			throw new CryptoException(CryptoErrorCode.ALGORITHM_NOT_SUPPORTED, ex);
		}
	}
	
	/**
	 * Generates an RSA key pair inside the Android keystore under alias, with serial 1, subject
	 * CN=alias and a certificate valid from now for 50 years.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static void createRootKey(Context context, String alias)
			throws CryptoException
	{
		BigInteger serial = BigInteger.ONE;
		
		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();
		end.add(Calendar.YEAR, 50);
		KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
				.setAlias(alias)
				.setSerialNumber(serial)
				.setStartDate(start.getTime())
				.setEndDate(end.getTime())
				.setSubject(new X500Principal("CN=" + alias))
				.build();
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
			generator.initialize(spec);
			generator.generateKeyPair();
			//nothing else happens here because the keystore takes care of persisting the generated key!
		}
		catch(NoSuchAlgorithmException ex)
		{
			throw new CryptoException(CryptoErrorCode.ALGORITHM_NOT_SUPPORTED, ex);
		}
		catch(NoSuchProviderException ex)
		{
			throw new CryptoException(CryptoErrorCode.KEYSTORE_NOT_SUPPORTED, ex);
		}
		catch(InvalidAlgorithmParameterException ex)
		{
			throw new CryptoException(CryptoErrorCode.ALGORITHM_PARAM_INVALID, ex);
		}
	}
	
	public static final Transformation decryptTransformation = new Transformation()
	{
	
	};
	
}
