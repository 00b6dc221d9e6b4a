/*
 * Static helpers over the Java crypto API: RSA key encoding, decoding and derivation;
 * SHA256withRSA signing and checking; RSA wrapping of secret keys; Blowfish-CBC with a random
 * 8-byte IV placed before the ciphertext; PBKDF2 password keys; HMAC-SHA256; SHA-256 fingerprints;
 * and random bytes. Apart from the UTF8 constant, nothing is kept between calls, because each
 * method builds its own Cipher, Signature, Mac, KeyFactory or SecureRandom. Checked library
 * exceptions become a CryptoException carrying an ErrorCode, so callers catch one type. Only
 * sha256 throws the unchecked CryptoRuntimeException.
 */
package app.crypto.protocol;

import codec.MetaCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.DestroyFailedException;

import static app.crypto.protocol.CryptoException.ErrorCode.CRYPTO_ALGORITHM_NOT_SUPPORTED;
import static app.crypto.protocol.CryptoException.ErrorCode.CRYPTO_INVALID_BUFFER;
import static app.crypto.protocol.CryptoException.ErrorCode.CRYPTO_INVALID_INPUT;
import static app.crypto.protocol.CryptoException.ErrorCode.CRYPTO_INVALID_KEY;
import static app.crypto.protocol.CryptoException.ErrorCode.CRYPTO_INVALID_OUTPUT;
import static app.crypto.protocol.CryptoException.ErrorCode.CRYPTO_INVALID_PARAMETER;
import static app.crypto.protocol.CryptoException.ErrorCode.CRYPTO_SIGNATURE_ERROR;

public class CryptoUtil {

    /**
     * Charset hmacSha256 uses for its string inputs; a non-ASCII character such as é becomes two
     * bytes.
     */
    public static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Compares the keys' encoded byte forms, not object identity. Either argument null throws
     * NullPointerException.
     */
    public static boolean keysEqual(PublicKey a, PublicKey b) {
        return Arrays.equals(a.getEncoded(), b.getEncoded());
    }

    /**
     * A null key gives null rather than an exception. Otherwise the 32-byte SHA-256 of the encoded
     * key is passed to MetaCodec.encode with argument 2.
     */
    public static String fingerprint(PublicKey key) {
        if (key == null)
            return null;
        return MetaCodec.encode(sha256(key.getEncoded()), 2);
    }

    /**
     * Encrypts the secret key's raw bytes under the public key, using the provider's default RSA
     * mode and padding and no IV. The result is as long as the modulus, e.g. 256 bytes for a
     * 2048-bit key.
     */
    public static byte[] encryptSecretKey(PublicKey publicKey, SecretKey secretKey) throws CryptoException {
        return runCipher(Cipher.ENCRYPT_MODE, "RSA", publicKey, null, secretKey.getEncoded());
    }

    /**
     * The MAC covers the salt bytes directly followed by the data bytes, with no separator. So
     * salt "ab" with data "c" gives the same 32-byte result as salt "a" with data "bc".
     */
    public static byte[] hmacSha256(SecretKey secretKey, String salt, String data) throws CryptoException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(salt.getBytes(UTF8));
            out.write(data.getBytes(UTF8));
        } catch (IOException e) {
            throw new CryptoException(CRYPTO_INVALID_BUFFER);
        }

        byte[] byteData = out.toByteArray();
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKey);
            return mac.doFinal(byteData);

        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(CRYPTO_ALGORITHM_NOT_SUPPORTED, e);
        } catch (InvalidKeyException e) {
            throw new CryptoException(CRYPTO_ALGORITHM_NOT_SUPPORTED, e);
        }
    }

    /**
     * Pairs the private key's modulus with the given exponent. The result matches the real public
     * key only if the caller passes the exponent the pair was created with, commonly 65537. A
     * private key that is not RSA makes getKeySpec fail, reported as CRYPTO_INVALID_KEY.
     */
    public static PublicKey derivePublicKey(PrivateKey privateKey, BigInteger publicExponent) throws CryptoException {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPrivateKeySpec spec = keyFactory.getKeySpec(privateKey, RSAPrivateKeySpec.class);
            RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(spec.getModulus(), publicExponent);
            return keyFactory.generatePublic(publicKeySpec);

        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(CRYPTO_ALGORITHM_NOT_SUPPORTED, e);
        } catch (InvalidKeySpecException e) {
            throw new CryptoException(CRYPTO_INVALID_KEY, e);
        }
    }

    /**
     * PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit output gives 32 key bytes, which are
     * relabelled as a Blowfish key. The same password and salt always give the same key.
     */
    public static SecretKey deriveKeyFromPassword(String password, byte[] salt) throws CryptoException {
        PBEKeySpec spec = null;
        SecretKey intermediateKey = null;
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2withHmacSHA1");
            spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            intermediateKey = factory.generateSecret(spec);
            return new SecretKeySpec(intermediateKey.getEncoded(), "Blowfish");

        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(CRYPTO_ALGORITHM_NOT_SUPPORTED, e);
        } catch (InvalidKeySpecException e) {
            throw new CryptoException(CRYPTO_INVALID_KEY, e);
        } finally {
            if (spec != null)
                spec.clearPassword();

            destroyKey(intermediateKey);
        }
    }

    /**
     * Wraps the raw bytes without checking their length. A null or empty array makes SecretKeySpec
     * throw IllegalArgumentException.
     */
    public static SecretKey toBlowfishKey(byte[] rawKey) {
        return new SecretKeySpec(rawKey, "Blowfish");
    }

    /**
     * Best-effort wipe. Null is ignored and each failure to destroy is swallowed, because the
     * default SecretKey.destroy throws DestroyFailedException. NoSuchMethodError is caught as
     * well.
     */
    public static void destroyKey(SecretKey key) {
        if (key == null)
            return;

        try {
            key.destroy();
        }
        catch (SecurityException e) {}
        catch (DestroyFailedException e) {}
        catch (NoSuchMethodError e) {}
    }

    /**
     * Counterpart of sign: returns false when the signature does not match the data. A malformed
     * signature or an unusable key can instead throw CryptoException.
     */
    public static boolean verifySignature(PublicKey publicKey, byte[] data, byte[] signature) throws CryptoException {
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(data);
            return sig.verify(signature);

        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(CRYPTO_ALGORITHM_NOT_SUPPORTED, e);
        } catch (InvalidKeyException e) {
            throw new CryptoException(CRYPTO_INVALID_KEY, e);
        } catch (SignatureException e) {
            throw new CryptoException(CRYPTO_SIGNATURE_ERROR, e);
        }
    }

    /**
     * 32 random bytes (256 bits), a length toBlowfishKey accepts.
     */
    public static byte[] generateRandomKey() {
        return randomBytes(32);
    }

    /**
     * Builds a fresh SecureRandom on each call. Length 0 gives an empty array, and a negative
     * length throws NegativeArraySizeException.
     */
    public static byte[] randomBytes(int length) {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);

        return bytes;
    }

    /**
     * One-shot cipher. A null iv selects init without parameters, as encryptSecretKey uses for
     * RSA; a non-null iv is wrapped in an IvParameterSpec. Each library failure maps to an
     * ErrorCode, e.g. bad padding on decrypt becomes CRYPTO_INVALID_INPUT.
     */
    public static byte[] runCipher(int opmode, String keyAlgorithm, Key key, byte[] iv, byte[] data) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance(keyAlgorithm);
            if (iv != null)
                cipher.init(opmode, key, new IvParameterSpec(iv));
            else
                cipher.init(opmode, key);

            return cipher.doFinal(data);

        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(CRYPTO_ALGORITHM_NOT_SUPPORTED, e);
        } catch (NoSuchPaddingException e) {
            throw new CryptoException(CRYPTO_ALGORITHM_NOT_SUPPORTED, e);
        } catch (InvalidKeyException e) {
            throw new CryptoException(CRYPTO_INVALID_KEY, e);
        } catch (BadPaddingException e) {
            throw new CryptoException(CRYPTO_INVALID_INPUT, e);
        } catch (IllegalBlockSizeException e) {
            throw new CryptoException(CRYPTO_INVALID_INPUT, e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new CryptoException(CRYPTO_INVALID_PARAMETER, e);
        }
    }

    /**
     * For RSA keys the encoding is PKCS#8, the form decodePrivateKey reads back.
     */
    public static byte[] encodePrivateKey(PrivateKey key) {
        return key.getEncoded();
    }

    /**
     * Signs the data with SHA256withRSA. The signature is as long as the modulus, e.g. 256 bytes
     * for a 2048-bit key.
     */
    public static byte[] sign(PrivateKey privateKey, byte[] data) throws CryptoException {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(data);
            return signature.sign();

        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(CRYPTO_ALGORITHM_NOT_SUPPORTED, e);
        } catch (InvalidKeyException e) {
            throw new CryptoException(CRYPTO_INVALID_KEY, e);
        } catch (SignatureException e) {
            throw new CryptoException(CRYPTO_SIGNATURE_ERROR, e);
        }
    }

    /**
     * X.509 encoding, the form decodePublicKey reads back and fingerprint hashes.
     */
    public static byte[] encodePublicKey(PublicKey key) {
        return key.getEncoded();
    }

    // The first 8 bytes of data are the IV, the rest is the ciphertext.
    public static byte[] decryptBlowfish(SecretKey key, byte[] data) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
            // The 8-byte IV matches Blowfish's 64-bit block. Input shorter than 8 bytes makes
            // IvParameterSpec throw an unchecked IllegalArgumentException, which is not caught
            // here.
            IvParameterSpec iv = new IvParameterSpec(data, 0, 8);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            // Decrypts only the bytes after the IV. A 24-byte input gives 16 ciphertext bytes,
            // which decrypt to at most 15 plaintext bytes once the padding is removed. A wrong key
            // usually shows up as CRYPTO_INVALID_INPUT from bad padding.
            return cipher.doFinal(data, 8, data.length - 8);

        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(CRYPTO_ALGORITHM_NOT_SUPPORTED, e);
        } catch (NoSuchPaddingException e) {
            throw new CryptoException(CRYPTO_ALGORITHM_NOT_SUPPORTED, e);
        } catch (InvalidKeyException e) {
            throw new CryptoException(CRYPTO_INVALID_KEY, e);
        } catch (BadPaddingException e) {
            throw new CryptoException(CRYPTO_INVALID_INPUT, e);
        } catch (IllegalBlockSizeException e) {
            throw new CryptoException(CRYPTO_INVALID_INPUT, e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new CryptoException(CRYPTO_INVALID_PARAMETER, e);
        }
    }

    /**
     * Expects PKCS#8 bytes such as encodePrivateKey produces; anything else becomes
     * CRYPTO_INVALID_KEY.
     */
    public static PrivateKey decodePrivateKey(byte[] data) throws CryptoException {
        try {
            KeySpec keySpec = new PKCS8EncodedKeySpec(data);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePrivate(keySpec);

        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(CRYPTO_ALGORITHM_NOT_SUPPORTED, e);
        } catch (InvalidKeySpecException e) {
            throw new CryptoException(CRYPTO_INVALID_KEY, e);
        }
    }

    /**
     * Random 256-bit Blowfish key, within the 32 to 448 bits that algorithm allows.
     */
    public static SecretKey generateBlowfishKey() throws CryptoException {
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("Blowfish");
            keyGen.init(256);
            return keyGen.generateKey();

        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(CRYPTO_ALGORITHM_NOT_SUPPORTED, e);
        }
    }

    public static byte[] encodeSecretKey(SecretKey secretKey) {
        return secretKey.getEncoded();
    }

    // Output is the random IV followed by the ciphertext.
    public static byte[] encryptBlowfish(SecretKey key, byte[] data) throws CryptoException {
        try {
            // A fresh random IV on each call means equal plaintexts under the same key encrypt to
            // different outputs.
            byte[] iv = randomIv();
            Cipher cipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            // PKCS5 padding always adds 1 to 8 bytes. So 10 input bytes need 16 cipher bytes (24
            // with the IV), and 16 input bytes need 24 (32 with the IV).
            int cipherBytes = cipher.getOutputSize(data.length);
            byte[] output = new byte[iv.length + cipherBytes];
            System.arraycopy(iv, 0, output, 0, iv.length);
            // Writes the ciphertext straight after the IV. If the byte count differs from the
            // reserved size, it reports CRYPTO_INVALID_OUTPUT instead of returning a partly filled
            // array.
            if (cipher.doFinal(data, 0, data.length, output, iv.length) != cipherBytes)
                throw new CryptoException(CRYPTO_INVALID_OUTPUT);
            return output;

        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(CRYPTO_ALGORITHM_NOT_SUPPORTED, e);
        } catch (NoSuchPaddingException e) {
            throw new CryptoException(CRYPTO_ALGORITHM_NOT_SUPPORTED, e);
        } catch (InvalidKeyException e) {
            throw new CryptoException(CRYPTO_INVALID_KEY, e);
        } catch (BadPaddingException e) {
            throw new CryptoException(CRYPTO_INVALID_INPUT, e);
        } catch (IllegalBlockSizeException e) {
            throw new CryptoException(CRYPTO_INVALID_INPUT, e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new CryptoException(CRYPTO_INVALID_PARAMETER, e);
        } catch (ShortBufferException e) {
            throw new CryptoException(CRYPTO_INVALID_BUFFER, e);
        }
    }

    /**
     * Expects X.509 bytes such as encodePublicKey produces; anything else becomes
     * CRYPTO_INVALID_KEY.
     */
    public static PublicKey decodePublicKey(byte[] data) throws CryptoException {
        try {
            KeySpec keySpec = new X509EncodedKeySpec(data);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);

        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(CRYPTO_ALGORITHM_NOT_SUPPORTED, e);
        } catch (InvalidKeySpecException e) {
            throw new CryptoException(CRYPTO_INVALID_KEY, e);
        }
    }

    /**
     * 8 bytes, one Blowfish block: the IV encryptBlowfish puts first and decryptBlowfish expects.
     */
    public static byte[] randomIv() {
        byte[] iv = new byte[8];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);
        return iv;
    }

    public static int blockSize() {
        return 16;
    }

    /** a followed by b, in one new array. */
    public static byte[] concat(byte[] a, byte[] b) {
        // Either array null throws NullPointerException. An empty array is allowed, and the result
        // is then a copy of the other.
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Returns a 32-byte digest. Every Java platform must supply SHA-256, and a missing one is
     * wrapped in the unchecked CryptoRuntimeException, which lets fingerprint call this without a
     * throws clause.
     */
    public static byte[] sha256(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest.digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoRuntimeException(e);
        }
    }
}
