package com.brarorex.embedded.remotelog.upload;

import com.brarorex.embedded.remotelog.RemoteLogClient;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects log output and uploads what it holds on flush and on close, through the connection of
 * {@link RemoteLogClient}. Output collected while no connection is set is kept for the next upload.
 */
public class RemoteLogOutputStream extends OutputStream {

    private static final Logger logger = LoggerFactory.getLogger(RemoteLogOutputStream.class);

    private final ByteArrayOutputStream collected = new ByteArrayOutputStream();

    @Override
    public synchronized void write(int b) {
        collected.write(b);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) {
        collected.write(b, off, len);
    }

    @Override
    public void flush() {
        RemoteLogConnection connection = RemoteLogClient.getInstance().getConnection();
        byte[] data;
        synchronized (this) {
            if (connection == null || collected.size() == 0) {
                return;
            }
            data = collected.toByteArray();
            collected.reset();
        }
        try {
            connection.uploadRemoteLog(data);
        } catch (RuntimeException e) {
            logger.warn("Failed to upload {} bytes of debug log", data.length, e);
        }
    }

    @Override
    public void close() {
        flush();
    }
}
