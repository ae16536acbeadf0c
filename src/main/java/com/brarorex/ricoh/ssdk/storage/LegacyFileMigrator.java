/*
 * Moves everything under the app's internal files directory into the home directory, keeping the
 * same relative paths. moveDirectory walks the tree depth first: it copies each file before
 * deleting its source, and deletes each directory once its children have moved. Any IOException
 * stops the walk where it is and is only logged, so a failed run can leave files split between
 * both places.
 */
package com.brarorex.ricoh.ssdk.storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves files from the application's files directory (Context.getFilesDir()) to the external storage location
 * (specified by this.homeDirectory).
 */
public class LegacyFileMigrator {
    private final Logger logger = LoggerFactory.getLogger(LegacyFileMigrator.class);
    private final String homeDirectory;

    public LegacyFileMigrator(final String homeDirectory) {
        this.homeDirectory = homeDirectory;
    }

    public void migrateToExternalStorage(final Context context) {
        final File source = new File(context.getFilesDir().getAbsolutePath());

        // Returns early, without touching the home directory, when the files directory reports a
        // length of zero.
        if (source.length() == 0) {
            return;
        }

        final File target = new File(homeDirectory);

        try {
            moveDirectory(source, target);
            logger.debug("File migration successful.");
        } catch (IOException e) {
            logger.error("File migration failed.");
        }
    }

    private void moveDirectory(final File source, final File target) throws IOException {
        if (source.isDirectory()) {
            // At the top level this target is the home directory itself, so it is created if
            // absent.
            createDirectoryIfRequired(target);

            final String[] files = source.list();
            if (files == null) {
                // list returns null on an I/O error; returning here also skips deleting this
                // source directory.
                return;
            }

            for (final String file : files) {
                moveDirectory(new File(source, file), new File(target, file));
            }
        } else { // source is a file
            // Any existing target file is removed first, so a migrated file replaces whatever had
            // the same path.
            createDirectoryIfRequired(target.getParentFile());
            deleteExistingFile(target);
            copyFile(source, target);
            logger.debug("Migrated {} to {}", source.getAbsolutePath(), target.getAbsolutePath());
        }

        // Runs for files and directories alike; at the top level it removes the files directory
        // itself.
        if (!source.delete()) {
            throw new IOException("Cannot delete source dir " + source.getAbsolutePath());
        }
    }

    private void copyFile(final File source, final File target) throws IOException {
        try (final InputStream in = new FileInputStream(source);
             final OutputStream out = new FileOutputStream(target)) {
            // Copies in 1024-byte chunks: a 2500-byte file is written as 1024, 1024 and 452 bytes,
            // and try-with-resources closes both streams even when a read or write fails.
            final byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    private void deleteExistingFile(final File target) throws IOException {
        if (target.exists() && !target.delete()) {
            throw new IOException("Cannot delete dir " + target.getAbsolutePath());
        }
    }

    private void createDirectoryIfRequired(final File directory) throws IOException {
        if (directory != null && !directory.exists() && !directory.mkdirs()) {
            throw new IOException("Cannot create dir " + directory.getAbsolutePath());
        }
    }
}
