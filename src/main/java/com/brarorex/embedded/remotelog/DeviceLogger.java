package com.brarorex.embedded.remotelog;

import com.brarorex.embedded.remotelog.config.Configuration;

import java.io.OutputStream;

/**
 * RemoteLogClient closes the stream given to start right after calling stop, so writes must end in
 * stop.
 */
public interface DeviceLogger {
    /**
     * Start the debug log collection.
     */
    public void start(Configuration config, OutputStream os);

    /**
     * Stop the debug log collection.
     */
    public void stop();

}
