/*
 * Encrypts a string into a file and decrypts it back, using the device's Settings.Secure
 * ANDROID_ID value as the password. encryptFile derives an AES key from that password with PBKDF2
 * and a fresh random salt, then encrypts with AES-GCM under a fresh random nonce. It writes Base64
 * text whose decoded bytes are the salt, then the nonce, then the GCM output. decryptFile undoes
 * these steps in reverse order, so both directions must share the same constants and the same
 * ANDROID_ID. Checked crypto errors are rethrown as RuntimeException, while IO errors pass through
 * as IOException.
 */
package com.brarorex.ricoh.ssdk.encryption;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.brarorex.device.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {

    /**
     * GCM authenticates as well as encrypts, so decryption throws instead of returning garbage
     * when the key or the stored bytes don't match.
     */
    private static final String ALGORITHM_NAME = "AES/GCM/NoPadding";
    /**
     * Changing this algorithm, the iteration count or the key size makes every previously written
     * file undecryptable.
     */
    private static final String PBKDF2_NAME = "PBKDF2withHmacSHA1";
    // Key size in bits
    private static final int ALGORITHM_KEY_SIZE = 128;
    // Nonce size in bytes
    private static final int ALGORITHM_NONCE_SIZE = 12;
    // Salt size in bytes
    private static final int PBKDF2_SALT_SIZE = 16;
    // Iterations
    private static final int PBKDF2_ITERATIONS = 32767;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Encryption () {
    }

    /**
     * Encodes the content as UTF-8 and encrypts it; the same content gives different file text on
     * every call because the salt and nonce are random.
     */
    public static void encryptFile(String content, File file, Context context) throws IOException {
        try {
            IOUtils.writeToFile(encryptString(content, getPassword(context)), file);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the whole file as text and reverses encryptFile; a different ANDROID_ID or altered
     * file makes GCM verification fail, which surfaces as a RuntimeException.
     */
    public static String decryptFile(File file, Context context) throws IOException {
        try {
            return decryptString(IOUtils.readFromFile(new FileInputStream(file)), getPassword(context));
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The key material comes only from ANDROID_ID, so a file decrypts only where this lookup
     * returns the same string it returned when the file was written.
     */
    private static String getPassword(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String encryptString(String plainText, String password)
            throws GeneralSecurityException, UnsupportedEncodingException {
        // Generate a 128-bit salt using a CSPRNG.
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[PBKDF2_SALT_SIZE];
        random.nextBytes(salt);

        // Derive a key from the password.
        PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS,
                ALGORITHM_KEY_SIZE);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(PBKDF2_NAME);
        // 128 bits gives 16 key bytes, which makes the cipher AES-128.
        byte[] key = keyFactory.generateSecret(keySpec).getEncoded();

        // Encrypt.
        byte[] ciphertext = encrypt(plainText.getBytes("UTF-8"), key);

        // Prepend salt.
        byte[] ciphertextAndSalt = new byte[ciphertext.length + PBKDF2_SALT_SIZE];
        // Layout is salt in bytes 0-15 and encrypt's output after it; for example, a 40-byte
        // encrypt result yields a 56-byte array with the output at 16-55.
        System.arraycopy(salt, 0, ciphertextAndSalt, 0, PBKDF2_SALT_SIZE);
        System.arraycopy(ciphertext, 0, ciphertextAndSalt, PBKDF2_SALT_SIZE, ciphertext.length);

        // Base64 enocde the cipher text.
        return Base64.encodeToString(ciphertextAndSalt, Base64.DEFAULT);
    }

    private static String decryptString(String ciphertextBase64, String password)
            throws GeneralSecurityException, UnsupportedEncodingException {
        // Base64 decode the cipher text
        byte[] ciphertextAndSalt = Base64.decode(ciphertextBase64, Base64.DEFAULT);

        // Decompose prepended salt and ciphertext.
        byte[] salt = new byte[PBKDF2_SALT_SIZE];
        // Mirrors the layout from encryptString: a 56-byte decoded array gives a 16-byte salt and
        // 40 bytes passed to decrypt.
        int cipherTextLength = ciphertextAndSalt.length - PBKDF2_SALT_SIZE;
        byte[] ciphertext = new byte[cipherTextLength];
        System.arraycopy(ciphertextAndSalt, 0, salt, 0, PBKDF2_SALT_SIZE);
        System.arraycopy(ciphertextAndSalt, PBKDF2_SALT_SIZE, ciphertext, 0, cipherTextLength);

        // Derive the key.
        PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS,
                ALGORITHM_KEY_SIZE);
        // The key is reproduced only when the password, the stored salt, the iteration count and
        // the key size all match those used when encrypting.
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(PBKDF2_NAME);
        byte[] key = keyFactory.generateSecret(keySpec).getEncoded();

        // Decrypt.
        byte[] plaintext = decrypt(ciphertext, key);
        // UTF-8 matches the encoding used in encryptString.
        return new String(plaintext, "UTF-8");
    }

    /**
     * Returns the 12-byte nonce followed by the cipher output, so decrypt can recover the nonce
     * from the data alone.
     */
    private static byte[] encrypt(byte[] plaintext, byte[] key) throws GeneralSecurityException {
        // Generate a 96-bit nonce using a CSPRNG.
        SecureRandom rand = new SecureRandom();
        byte[] nonce = new byte[ALGORITHM_NONCE_SIZE];
        // A fresh random nonce per call keeps GCM from reusing a nonce under the same key.
        rand.nextBytes(nonce);

        // Encrypt.
        Cipher cipher = Cipher.getInstance(ALGORITHM_NAME);
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(nonce);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        byte[] ciphertext = cipher.doFinal(plaintext);

        // Prepend the nonce.
        byte[] ciphertextAndNonce = new byte[ciphertext.length + ALGORITHM_NONCE_SIZE];
        // The nonce occupies bytes 0-11 and the cipher output starts at byte 12.
        System.arraycopy(nonce, 0, ciphertextAndNonce, 0, ALGORITHM_NONCE_SIZE);
        System.arraycopy(ciphertext, 0, ciphertextAndNonce, ALGORITHM_NONCE_SIZE,
                ciphertext.length);

        return ciphertextAndNonce;
    }

    private static byte[] decrypt(byte[] ciphertextAndNonce, byte[] key)
            throws GeneralSecurityException {
        // Decompose prepended nonce and ciphertext.
        byte[] nonce = new byte[ALGORITHM_NONCE_SIZE];
        // For example, 40 bytes in gives a 12-byte nonce and 28 bytes handed to the cipher.
        int cipherTextLength = ciphertextAndNonce.length - ALGORITHM_NONCE_SIZE;
        byte[] ciphertext = new byte[cipherTextLength];
        System.arraycopy(ciphertextAndNonce, 0, nonce, 0, ALGORITHM_NONCE_SIZE);
        System.arraycopy(ciphertextAndNonce, ALGORITHM_NONCE_SIZE, ciphertext, 0,
                cipherTextLength);

        // Decrypt.
        Cipher cipher = Cipher.getInstance(ALGORITHM_NAME);
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(nonce);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        // doFinal verifies the GCM tag before returning plaintext and throws a
        // GeneralSecurityException on a mismatch.
        return cipher.doFinal(ciphertext);
    }
}
