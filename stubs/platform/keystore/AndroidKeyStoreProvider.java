/*
 * Stand-in for the device's Android keystore, which a JVM host lacks: the "AndroidKeyStore"
 * KeyStore and its RSA KeyPairGenerator, holding the generated key pairs in memory for the life
 * of the process. Runs that host the app outside a device install it as the platform would.
 */
package platform.keystore;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
    public static final Map<String, KeyPair> entries = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", 1.0, "Android keystore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null)
            Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** The certificate of a key pair: just its public key, as the keystore's callers need. */
    public static final class KeyCertificate extends Certificate {
        final PublicKey key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        /**
         * Returns the public key's encoding, not the DER-encoded X.509 certificate that Android's
         * keystore gives.
         */
        @Override
        public byte[] getEncoded() {
            return key.getEncoded();
        }

        /**
         * Both verify methods accept any key without checking, while a real certificate's verify
         * throws when the signature doesn't match.
         */
        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "KeyCertificate " + key;
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        String alias;

        @Override
        public void initialize(int keysize, SecureRandom random) {
        }

        /**
         * Only the spec's keystore alias is kept: its key size, subject, serial number and
         * validity dates are ignored, and generateKeyPair always makes a 2048-bit RSA pair,
         * whereas Android's keystore builds the key from the spec.
         */
        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                entries.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            KeyPair pair = entries.get(alias);
            return pair != null ? new KeyStore.PrivateKeyEntry(pair.getPrivate(), engineGetCertificateChain(alias)) : null;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = entries.get(alias);
            return pair != null ? pair.getPrivate() : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate != null ? new Certificate[]{certificate} : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = entries.get(alias);
            return pair != null ? new KeyCertificate(pair.getPublic()) : null;
        }

        /**
         * Returns the time of this call, not the time the entry was made, which Android's keystore
         * records.
         */
        @Override
        public Date engineGetCreationDate(String alias) {
            return entries.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
