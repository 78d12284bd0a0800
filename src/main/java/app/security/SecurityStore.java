/*
 * Keeps a random 16-byte AES key in private SharedPreferences, wrapped with an RSA key pair held
 * in the Android Keystore, and uses it to encrypt and decrypt strings. initKeyStore must run
 * first: it loads the keystore into a field and creates the key pair when the alias is missing.
 * ensureWrappedKey then creates and stores the wrapped AES key if none is saved, and each encrypt
 * or decrypt unwraps it again through getAesKey. reset deletes the pair and the whole preference
 * file. Failures are logged and reported as null or false, not thrown.
 */
package app.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class SecurityStore {

    /**
     * Preference file holding the wrapped key; reset clears every entry in it.
     */
    private static final String PREF_KEY_ENCRYPT_V5 = "WelleliaPrefKeyEncrypt_v5";
    private static final String ENCRYPTED_KEY_V5 = "WelleliaEncryptedKey_v5";
    private static final String KEY_ALIAS_V5 = "WelleliaKeyAlias_v5";

    /**
     * Set by initKeyStore or reset; the RSA helpers read it, so one of those must run first.
     */
    private KeyStore keyStore;
    private Context context;

    public SecurityStore(Context context){
        this.context = context;
    }

    /**
     * Takes raw cipher bytes, so encrypt's Base64 output must be decoded before it is passed here.
     * The result is read as UTF-8; any failure, such as a missing key or bad padding, gives null.
     */
    public String decrypt(Context context, byte[] input){
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, getAesKey(context));
            byte[] encodedBytes = cipher.doFinal(input);
            return new String(encodedBytes, "UTF-8");
        } catch (Exception e) {
            Log.e("SecurityStore", Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * Returns Base64 text with the DEFAULT flag, which inserts line breaks in longer output; null
     * on failure.
     */
    public String encrypt(Context context, byte[] input){
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, getAesKey(context));
            byte[] encodedBytes = cipher.doFinal(input);
            return Base64.encodeToString(encodedBytes, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e("SecurityStore", Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * Wraps bytes with the public key taken from the alias's certificate.
     */
    private byte[] rsaEncrypt(byte[] input)
            throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchPaddingException{
        PublicKey publicKey = null;
        if ((PrivateKey) keyStore.getKey(KEY_ALIAS_V5, null) != null) {
            Certificate cert = keyStore.getCertificate(KEY_ALIAS_V5);
            publicKey = cert.getPublicKey();
        }
        Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);
        cipherOutputStream.write(input);
        // Closing runs the cipher's final step, and RSA output appears only then, so the buffer is
        // read after close.
        cipherOutputStream.close();

        return outputStream.toByteArray();
    }

    /**
     * Unwraps with the private key, reading the stream one byte at a time until -1 into a list,
     * then copying it into an array of the same length.
     */
    private byte[] rsaDecrypt(byte[] encrypted)
            throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchPaddingException {
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEY_ALIAS_V5, null);
        Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        output.init(Cipher.DECRYPT_MODE, privateKey);

        CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(encrypted), output);
        ArrayList<Byte> values = new ArrayList<Byte>();
        int nextByte;
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte) nextByte);
        }

        byte[] bytes = new byte[values.size()];
        for(int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i);
        }
        return bytes;
    }

    /**
     * Reads the wrapped key and unwraps it on every call, so ensureWrappedKey must have stored it
     * first. The 16 unwrapped bytes form an AES-128 key.
     */
    private SecretKeySpec getAesKey(Context context) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchPaddingException {
        SharedPreferences mPrefEncryptKey = context.getSharedPreferences(PREF_KEY_ENCRYPT_V5, Context.MODE_PRIVATE);
        String encodedValue = mPrefEncryptKey.getString(ENCRYPTED_KEY_V5, null);
        byte[] key = rsaDecrypt(Base64.decode(encodedValue, Base64.DEFAULT));
        return new SecretKeySpec(key, "AES");
    }

    /**
     * Ensures that an AES key exists by having an RSA encrypted AES key in the preferences.
     *
     * @return boolean Whether the encrypted key existed or has been generated.
     */
    public boolean ensureWrappedKey() {
        SharedPreferences mPrefEncryptKey = context.getSharedPreferences(PREF_KEY_ENCRYPT_V5, Context.MODE_PRIVATE);
        String encodedValue = mPrefEncryptKey.getString(ENCRYPTED_KEY_V5, null);

        byte[] aesKey;

        // Only a missing value triggers generation; an existing value is kept without a test that
        // it still unwraps.
        if (encodedValue == null) {
            // The plain key is wrapped before storage, so it is never written to preferences.
            aesKey = new byte[16];
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(aesKey);
            try {
                aesKey = rsaEncrypt(aesKey);
                String aesKeyString = Base64.encodeToString(aesKey, Base64.DEFAULT);
                SharedPreferences.Editor editor = mPrefEncryptKey.edit();
                editor.putString(ENCRYPTED_KEY_V5, aesKeyString);
                // commit writes synchronously, so the key is stored before true is returned.
                editor.commit();
            } catch (Exception e) {
                Log.e("SecurityStore", Log.getStackTraceString(e));
                return false;
            }
        }
        return true;
    }

    /**
     * Loads the keystore into the field and creates the RSA pair under the alias when absent;
     * returns false if loading or generation throws.
     */
    public boolean initKeyStore(){
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Create new key if needed
            if (!keyStore.containsAlias(KEY_ALIAS_V5)) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

                // Before API 23 the older spec needs a self-signed certificate: subject CN plus
                // the alias, serial 10, valid from now for 30 years.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Calendar start = Calendar.getInstance();
                    Calendar end = Calendar.getInstance();
                    end.add(Calendar.YEAR, 30);
                    AlgorithmParameterSpec keySpec = new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(KEY_ALIAS_V5)
                            .setSubject(new X500Principal("CN=" + KEY_ALIAS_V5))
                            .setSerialNumber(BigInteger.TEN)
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .build();
                    generator.initialize(keySpec);
                } else {
                    // From API 23 the allowed purposes and paddings are fixed at generation; PKCS1
                    // must match the RSA/ECB/PKCS1Padding transformation in the wrap helpers, or
                    // cipher init fails.
                    AlgorithmParameterSpec keySpec = new KeyGenParameterSpec.Builder(KEY_ALIAS_V5,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                                    | KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                            .build();
                    generator.initialize(keySpec);
                }
                generator.generateKeyPair();
            }
        } catch (NoSuchAlgorithmException | NoSuchProviderException
                | InvalidAlgorithmParameterException | KeyStoreException
                | CertificateException | IOException | UnsupportedOperationException e) {

            Log.e("SecurityStore", Log.getStackTraceString(e));
            return false;
        }
        return true;
    }

    /**
     * Deletes the pair, logging keystore errors, and clears the preference file either way.
     * Afterwards initKeyStore and ensureWrappedKey must run again before encrypt or decrypt, and
     * data encrypted earlier cannot be decrypted.
     */
    public void reset() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Delete the existing key
            if (keyStore.containsAlias(KEY_ALIAS_V5)) {
                keyStore.deleteEntry(KEY_ALIAS_V5);
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | IOException | CertificateException e) {
            Log.e("SecurityStore", Log.getStackTraceString(e));
        }

        SharedPreferences mPrefEncryptKey = context.getSharedPreferences(PREF_KEY_ENCRYPT_V5, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefEncryptKey.edit();
        editor.clear();
        editor.commit();
    }
}
