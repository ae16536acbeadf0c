/*
 * Stores a string in a file encrypted by the androidx security EncryptedFile class, using the
 * AES256_GCM_HKDF_4KB streaming scheme. The key comes from a master key kept in the Android
 * Keystore. Both directions build the EncryptedFile through getEncryptedFile with the same master
 * key alias, so reading uses the key that writing used. Writing first removes any existing file,
 * because EncryptedFile refuses to open output over an existing file.
 */
package com.brarorex.ricoh.ssdk.encryption;

import android.content.Context;

import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.MasterKeys;

import com.brarorex.device.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Api23OrAboveEncryption {
    private static final Logger logger = LoggerFactory.getLogger(Api23OrAboveEncryption.class);

    private Api23OrAboveEncryption() {
    }

    static void encryptFile(String contentToEncrypt, File fileToWriteTo, Context context) throws IOException {
        deleteFileIfExists(fileToWriteTo);
        try {
            final EncryptedFile file = getEncryptedFile(fileToWriteTo, context);
            try (FileOutputStream stream = file.openFileOutput()) {
                // getBytes() uses the platform default charset, and the read side decodes through
                // IOUtils.
                stream.write(contentToEncrypt.getBytes());
                stream.flush();
                // Flushing and then syncing the descriptor pushes the encrypted bytes to storage
                // before the method returns.
                stream.getFD().sync();
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    static String decryptFile(File encryptedFile, Context context) throws IOException {
        try {
            final EncryptedFile file = getEncryptedFile(encryptedFile, context);
            return IOUtils.readFromFile(file.openFileInput());
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private static void deleteFileIfExists(File encryptedFile) {
        try {
            if (encryptedFile.exists()) {
                if (!encryptedFile.delete()) {
                    // A failed delete is only logged; openFileOutput will then fail on the
                    // existing file with an IOException.
                    logger.error("Unable to delete existing encrypted file before creating a new one");
                }
            }
        } catch (SecurityException e) {
            logger.error("Unable to delete existing encrypted file before creating a new one", e);
        }
    }

    private static EncryptedFile getEncryptedFile(File fileToRead, Context context) throws IOException, GeneralSecurityException {
        // Returns the alias of the AES-256-GCM master key, creating the key in the Keystore on
        // first use and reusing it afterwards.
        final String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
        return new EncryptedFile.Builder(
                fileToRead,
                context,
                masterKeyAlias,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
        ).build();
    }
}
