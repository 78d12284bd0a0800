/*
 * Host stand-in, not app code: the "AndroidKeyStore" JCA provider that every Android device has and
 * the JVM under Robolectric lacks. It generates real RSA key pairs (the JDK's generator) for the alias
 * named in the KeyGenParameterSpec / KeyPairGeneratorSpec it is given, and keeps them in memory for
 * the run. Only what the app's SecurityStore uses: KeyStore (load, containsAlias, getKey,
 * getCertificate, deleteEntry) and KeyPairGenerator "RSA".
 */
package standin.host;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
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

/**
 * Serves JCA requests for the "AndroidKeyStore" key store and the "RSA" key pair generator from
 * one static map: Generator.generateKeyPair puts each new pair under the alias read from its spec,
 * and Store looks it up or removes it there. The keys live only in memory, unlike a device's key
 * store, where they persist across runs.
 */
public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";
    static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Host stand-in for Android's key store");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    /** Puts the provider in place (again, so that it belongs to the current class loader). */
    public static synchronized void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** A certificate that carries the key pair's public key, as the device's key store returns one. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey publicKey;

        KeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override public byte[] getEncoded() { return publicKey.getEncoded(); }
        /**
         * Both verify methods return without checking anything, where a real X.509 certificate
         * throws when the key does not match its signature.
         */
        @Override public void verify(PublicKey key) { }
        @Override public void verify(PublicKey key, String sigProvider) { }
        @Override public String toString() { return "KeyCertificate[" + publicKey.getAlgorithm() + "]"; }
        @Override public PublicKey getPublicKey() { return publicKey; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : pair.getPrivate();
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate cert = engineGetCertificate(alias);
            return cert == null ? null : new Certificate[] {cert};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : new KeyCertificate(pair.getPublic());
        }
        /**
         * Gives the current time on each call, not the time the entry was made, as Android's key
         * store does.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the key pair generator");
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the key pair generator");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("keys are made by the key pair generator");
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyPair> e : KEYS.entrySet()) {
                if (e.getValue().getPublic().equals(cert.getPublicKey())) return e.getKey();
            }
            return null;
        }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize = 2048;

        @Override public void initialize(int keysize, SecureRandom random) { this.keySize = keysize; }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            // KeyGenParameterSpec.getKeystoreAlias() (API 23+) or KeyPairGeneratorSpec.getKeystoreAlias()
            try {
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                Object size = params.getClass().getMethod("getKeySize").invoke(params);
                if (size instanceof Integer && (Integer) size > 0) keySize = (Integer) size;
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException("no key store alias in " + params, e);
            }
        }

        @Override public KeyPair generateKeyPair() {
            if (alias == null) throw new IllegalStateException("not initialized with an alias");
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(keySize);
                KeyPair pair = rsa.generateKeyPair();
                KEYS.put(alias, pair);
                return pair;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
