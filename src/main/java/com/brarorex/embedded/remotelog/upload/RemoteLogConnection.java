package com.brarorex.embedded.remotelog.upload;

/**
 * The connection the collected debug log is uploaded through.
 */
public interface RemoteLogConnection {

    boolean isConnectionAvailable();

    /**
     * Sends a chunk of collected log output to the server.
     */
    void uploadRemoteLog(byte[] data);
}
