/*
 * A ScanFile backed by a file under a scan directory on the device's HDD home, carrying a fixed
 * rotation value. Its input stream is opened lazily and reused until close releases it. delete
 * removes the local file and then asks the scanner REST service to delete the job's file, taking
 * the job id from the parent directory name. Static helpers return and remove the root scans
 * directory.
 */
package com.brarorex.ricoh.ssdk.scan;

import android.content.Context;

import com.brarorex.device.scan.ScanFile;
import com.brarorex.device.util.IOUtils;
import com.brarorex.ricoh.ssdk.PlatformImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.velralio.ssdk.wrapper.client.BasicRestContext;
import jp.co.velralio.ssdk.wrapper.client.RestContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HddScanFile implements ScanFile {
    private static final String HTTP_DELETE_JOB_URI = "%s://%s:%s/rws/service/scanner/jobs/%s/file";

    private static final Logger logger = LoggerFactory.getLogger(HddScanFile.class);

    private final int rotationRequired;
    private InputStream inputStream;
    private final File file;

    /**
     * dir should be the job's own directory, because delete uses that directory's name as the job
     * id.
     */
    HddScanFile(String dir, String fileName, int rotationRequired) {
        this.file = new File(dir, fileName);
        this.rotationRequired = rotationRequired;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Repeated calls return the same stream, so reading continues where the last reader
        // stopped; after close, the next call reopens the file from the start.
        if (inputStream == null) {
            inputStream = new FileInputStream(file);
        }
        return inputStream;
    }

    @Override
    public long getLength() {
        // File.length returns 0 when the file doesn't exist.
        return file.length();
    }

    @Override
    public int getRotationDegrees() {
        return rotationRequired;
    }

    @Override
    public void close() {
        logger.debug("Closing file {}", file.getPath());
        IOUtils.closeQuietly(inputStream);
        // Clearing the field makes the next getInputStream open a fresh stream.
        inputStream = null;
    }

    @Override
    public void delete() {
        // A failed local delete is only logged; the remote deletion below still runs.
        if (!file.delete()) {
            logger.error("Unable to delete file {}", file.getAbsolutePath());
        } else {
            logger.debug("Deleted file {}", file.getAbsolutePath());
        }

        if (file.getParentFile() == null) {
            logger.error("Parent file is null for file path {}", file.getAbsolutePath());
            return;
        }

        // For example, a path ending in scans/j1/page1.jpg gives the job id j1.
        String jobId = file.getParentFile().getName();

        // A blank directory name skips the HTTP request.
        if (StringUtils.isNotBlank(jobId)) {
            deleteHttpJob(jobId);
        } else {
            logger.error("Couldn't find the Job id in {}", file.getAbsolutePath());
        }
    }

    private void deleteHttpJob(String jobId) {
        HttpURLConnection urlConnection = null;
        try {
            RestContext context = new BasicRestContext();
            String deleteJobUri = String.format(HTTP_DELETE_JOB_URI, context.getScheme(), context.getHost(), context.getPort(), jobId);
            logger.debug("Deleting HTTP file {}", deleteJobUri);
            urlConnection = (HttpURLConnection) new URL(deleteJobUri).openConnection();
            urlConnection.setRequestMethod("DELETE");
            urlConnection.setConnectTimeout(context.getConnectionTimeout());
            urlConnection.setReadTimeout(context.getSoTimeout());

            // getResponseCode sends the request; only 200 counts as success, so any other status,
            // 204 included, is logged as a failure.
            int response = urlConnection.getResponseCode();
            if (response != 200) {
                logger.error("Failed to delete HTTP file. Http response code {}", response);
            }
        } catch (Exception e) {
            // All errors are logged and swallowed, so delete never throws to its caller.
            logger.error("Failed to delete HTTP file", e);
        } finally {
            if (urlConnection != null) {
                // Disconnecting in finally releases the connection on both success and failure.
                urlConnection.disconnect();
            }
        }
    }

    static String getRootDirectory(Context context) {
        // Job directories and their scan files live under this path.
        return PlatformImpl.getHddHomeDir(context) + "/scans";
    }

    static void deleteRootDirectory(Context context) {
        String dir = getRootDirectory(context);
        File file = new File(dir);

        if (file.exists()) {
            // File.delete removes a directory only when it is empty, so leftover job directories
            // make this log an error and leave the directory in place.
            if (!file.delete()) {
                logger.error("Unable to delete scan directory {}", file.getAbsolutePath());
            } else {
                logger.debug("Deleting root scan directory {}", file.getAbsolutePath());
            }
        }
    }
}
