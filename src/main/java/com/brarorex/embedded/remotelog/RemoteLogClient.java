/*
 * Runs one remote log session through a process-wide singleton. start ends any running session,
 * hands the device logger a buffered output stream, and starts a timer that flushes that buffer
 * while the connection is available. stop shuts the timer, stops the logger and closes the stream.
 * The isStarted flag makes this teardown run once per session that fully started.
 */
package com.brarorex.embedded.remotelog;

import com.brarorex.embedded.remotelog.config.Configuration;
import com.brarorex.embedded.remotelog.upload.RemoteLogConnection;
import com.brarorex.embedded.remotelog.upload.RemoteLogOutputStream;
import com.brarorex.embedded.remotelog.util.AtomicBoolean;
import com.brarorex.embedded.remotelog.util.SimpleTimer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteLogClient  {

    private static RemoteLogClient instance;

    private static final Logger logger = LoggerFactory.getLogger(RemoteLogClient.class);

    // Object responsible for handling the specific debug log client.
    private volatile DeviceLogger deviceLogger;

    // OutputStream containing the logs
    private volatile OutputStream outputStream;

    // Connection used for uploading the debug logs.
    private volatile RemoteLogConnection connection;

    // Timer responsible for scheduling the trigger of uploading the logs.
    private volatile SimpleTimer uploadLogTimer;

    /**
     * Set only at the end of start and cleared by compareAndSet in stop, so stop does nothing
     * unless a session fully started.
     */
    private final AtomicBoolean isStarted = new AtomicBoolean(false);

    private RemoteLogClient() {
    }

    public static synchronized RemoteLogClient getInstance() {
        if (instance == null) {
            instance = new RemoteLogClient();
        }
        return instance;
    }

    public synchronized void start(Configuration config, DeviceLogger deviceLogger, RemoteLogConnection connection) {
        // Safety in case stop wasn't called before start
        stop(connection);

        logger.debug("Starting remote log client");

        // Both fields must be set before startCollection, which calls the device logger.
        this.deviceLogger = deviceLogger;
        this.connection = connection;

        startCollection(config);
        startUploadTimer(config);

        // If collection or the timer throws, the flag stays false and a later stop will not tear
        // down what was partly started.
        isStarted.set(true);
    }

    public boolean isStarted() {
        return this.isStarted.get();
    }

    /**
     * Not synchronized, but compareAndSet lets only one caller perform teardown; later or
     * concurrent calls return without effect.
     */
    public void stop(RemoteLogConnection connection) {
        if (isStarted.compareAndSet(true, false)) {
            logger.debug("Stopping remote log client");

            // Ensure that the upload connection is set
            if (this.connection == null) {
                logger.debug("Upload is required for existing log collection but no connection has been set. Using new connection.");
                // The passed connection is used only when the session has none; an existing one is
                // kept.
                this.connection = connection;
            }

            // Shutting the timer first quits its thread, so no queued flush runs against the
            // stream being closed.
            stopUploadTimer();
            stopCollection();

            // The connection is left in place, so getConnection still returns it after stopping.
            this.deviceLogger = null;
        }
    }

    public RemoteLogConnection getConnection() {
        return this.connection;
    }

    private void startCollection(Configuration config) {
        logger.debug("Starting debug log collection");

        int bufferSizeBytes = config.getBufferSizeBytes();
        // Log bytes reach the remote stream when the buffer fills, on a timer flush, or on close
        // at stop.
        outputStream = new BufferedOutputStream(new RemoteLogOutputStream(), bufferSizeBytes);
        deviceLogger.start(config, outputStream);
    }

    private void startUploadTimer(Configuration config) {
        logger.debug("Starting upload timer");
        uploadLogTimer = createUploadTimer(config.getUploadIntervalMillis());
        // The first flush runs one interval after start, not immediately.
        uploadLogTimer.start();
    }

    private void stopCollection() {
        logger.debug("Stopping debug log collection");
        // The logger is stopped before the stream is closed, so the close comes after collection
        // ends.
        deviceLogger.stop();
        triggerLogUploadAndClose();

        outputStream = null;
    }

    private void stopUploadTimer() {
        logger.debug("Shutting down upload timer");
        uploadLogTimer.shutdown();
        uploadLogTimer = null;
    }

    /**
     * Closes the outputStream and triggers the upload
     */
    private void triggerLogUploadAndClose() {
        try {
            // A local copy keeps the null check and the call on the same stream if another thread
            // clears the field.
            OutputStream stream = this.outputStream;
            if (stream != null) {
                logger.debug("Closing output stream");
                stream.close();
            }
        } catch (IOException e) {
            logger.error("Failed to close log writer", e);
        }
    }

    /**
     * Triggers the upload
     */
    private void triggerLogUpload() {
        try {
            OutputStream stream = this.outputStream;
            if (stream != null) {
                logger.debug("Flushing output stream");
                stream.flush();
            }
        } catch (IOException e) {
            logger.error("Failed to flush log writer", e);
        }
    }

    private SimpleTimer createUploadTimer(long interval) {
        return new SimpleTimer(new Runnable() {
            @Override
            public void run() {
                logger.debug("Log upload triggered by timer");

                // Trigger the upload as long as a connection is available
                if (connection != null && connection.isConnectionAvailable()) {
                    triggerLogUpload();
                } else {
                    logger.debug("Connection unavailable, upload will not be triggered");
                }
            }
        }, interval);
    }

}
