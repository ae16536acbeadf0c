/*
 * Turns a string into an encrypted file and back, using AES-GCM with a key derived by
 * PBKDF2-HMAC-SHA1 from the device's Settings.Secure ANDROID_ID. On the write side, encryptFile
 * gets that password and encryptString draws a random 16-byte salt and derives a 128-bit key from
 * it. encrypt then prefixes a random 12-byte nonce to the cipher output, the salt is put in front
 * of that, and the whole is written as Base64 text. decryptFile runs the same steps in reverse,
 * splitting the salt and then the nonce off the front. Crypto and encoding exceptions become
 * RuntimeException, while I/O errors propagate unchanged.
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

public class Api17Encryption {
    /**
     * These four constants define the file format; encryptString and decryptString must agree on
     * them, so changing any value makes previously written files undecryptable.
     */
    private static final int PBKDF2_ITERATIONS = 32767;
    private static final int PBKDF2_SALT_SIZE = 16;

    private static final String ALGORITHM_NAME = "AES/GCM/NoPadding";
    private static final String PBKDF2_NAME = "PBKDF2withHmacSHA1";

    /**
     * Length in bits passed to PBEKeySpec, so getEncoded yields 16 bytes and the cipher runs
     * AES-128.
     */
    private static final int ALGORITHM_KEY_SIZE = 128;
    private static final int ALGORITHM_NONCE_SIZE = 12;

    private Api17Encryption() {
    }

    /**
     * Any exception from key derivation or the cipher is rethrown unchecked, but an IOException
     * from writing the file reaches the caller as is.
     */
    static void encryptFile(String contentToEncrypt, File fileToWriteTo, Context context) throws IOException {
        final String password = getPassword(context);
        try {
            String encryptedData = encryptString(contentToEncrypt, password);
            IOUtils.writeToFile(encryptedData, fileToWriteTo);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    static String decryptFile(File encryptedFile, Context context) throws IOException {
        final String content = IOUtils.readFromFile(new FileInputStream(encryptedFile));
        final String password = getPassword(context);
        try {
            return decryptString(content, password);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static String getPassword(Context context) {
        // The key depends only on this value and the stored salt, so a file decrypts only where
        // this same value is returned.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String encryptString(String string, String password) throws GeneralSecurityException, UnsupportedEncodingException {
        // random salt for PBKDF2
        final SecureRandom random = new SecureRandom();
        final byte[] pbkdf2Salt = new byte[PBKDF2_SALT_SIZE];
        random.nextBytes(pbkdf2Salt);

        // hash key
        final PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray(), pbkdf2Salt, PBKDF2_ITERATIONS, ALGORITHM_KEY_SIZE);
        final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(PBKDF2_NAME);
        final byte[] keyBytes = secretKeyFactory.generateSecret(pbeKeySpec).getEncoded();

        // encrypt data
        final byte[] originalData = string.getBytes("UTF-8");
        final byte[] encryptedData = encrypt(originalData, keyBytes);

        // prefix file contents with salt data
        final byte[] encryptedFileBytes = new byte[pbkdf2Salt.length + encryptedData.length];
        System.arraycopy(pbkdf2Salt, 0, encryptedFileBytes, 0, pbkdf2Salt.length);
        System.arraycopy(encryptedData, 0, encryptedFileBytes, pbkdf2Salt.length, encryptedData.length);

        // Base64.DEFAULT wraps lines, and the DEFAULT decoder in decryptString accepts those line
        // breaks.
        return Base64.encodeToString(encryptedFileBytes, Base64.DEFAULT);
    }

    private static String decryptString(String string, String password) throws GeneralSecurityException, UnsupportedEncodingException {
        // get salt and data separately from encrypted file data
        final byte[] encryptedFileData = Base64.decode(string, Base64.DEFAULT);
        final byte[] pbkdf2Salt = new byte[PBKDF2_SALT_SIZE];
        // Decoded input shorter than 16 bytes gives a negative length here and throws
        // NegativeArraySizeException before any crypto runs.
        final byte[] encryptedData = new byte[encryptedFileData.length - PBKDF2_SALT_SIZE];
        System.arraycopy(encryptedFileData, 0, pbkdf2Salt, 0, PBKDF2_SALT_SIZE);
        System.arraycopy(encryptedFileData, PBKDF2_SALT_SIZE, encryptedData, 0, encryptedData.length);

        // hash key using the salt
        final PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray(), pbkdf2Salt, PBKDF2_ITERATIONS, ALGORITHM_KEY_SIZE);
        final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(PBKDF2_NAME);
        final byte[] keyBytes = secretKeyFactory.generateSecret(pbeKeySpec).getEncoded();

        // decrypt and return data
        final byte[] decryptedData = decrypt(encryptedData, keyBytes);
        return new String(decryptedData, "UTF-8");
    }

    private static byte[] encrypt(byte[] data, byte[] key) throws GeneralSecurityException {
        // random nonce for GCM
        final SecureRandom random = new SecureRandom();
        final byte[] nonce = new byte[ALGORITHM_NONCE_SIZE];
        // A fresh nonce on every call; GCM needs the nonce not to repeat under a key, and the
        // per-file random salt also gives each file its own key.
        random.nextBytes(nonce);

        // encrypt data
        final Cipher cipher = Cipher.getInstance(ALGORITHM_NAME);
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(nonce);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        final byte[] encryptedData = cipher.doFinal(data);

        // prefix output array with nonce
        final byte[] fileOutput = new byte[nonce.length + encryptedData.length];
        System.arraycopy(nonce, 0, fileOutput, 0, nonce.length);
        System.arraycopy(encryptedData, 0, fileOutput, nonce.length, encryptedData.length);

        return fileOutput;
    }

    private static byte[] decrypt(byte[] encryptedData, byte[] key) throws GeneralSecurityException {
        // read nonce from file
        final byte[] nonce = new byte[ALGORITHM_NONCE_SIZE];
        // Input shorter than the 12-byte nonce produces a negative size here and throws before the
        // cipher is created.
        final byte[] dataToDecrypt = new byte[encryptedData.length - ALGORITHM_NONCE_SIZE];
        System.arraycopy(encryptedData, 0, nonce, 0, nonce.length);
        System.arraycopy(encryptedData, nonce.length, dataToDecrypt, 0, dataToDecrypt.length);

        // decrypt data
        final Cipher cipher = Cipher.getInstance(ALGORITHM_NAME);
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(nonce);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(dataToDecrypt);
    }

}
