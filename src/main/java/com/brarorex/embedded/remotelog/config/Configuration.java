package com.brarorex.embedded.remotelog.config;

/**
 * Settings for collecting and uploading the debug log.
 */
public class Configuration {

    private static final int DEFAULT_BUFFER_SIZE_BYTES = 64 * 1024;
    private static final long DEFAULT_UPLOAD_INTERVAL_MILLIS = 60 * 1000L;

    /**
     * Size of the buffer that holds log output until the next upload.
     */
    public int getBufferSizeBytes() {
        return DEFAULT_BUFFER_SIZE_BYTES;
    }

    /**
     * Time between timed uploads.
     */
    public long getUploadIntervalMillis() {
        return DEFAULT_UPLOAD_INTERVAL_MILLIS;
    }
}
