package com.brarorex.device.scan;

import java.io.IOException;
import java.io.InputStream;

/**
 * ScanUploader closes each file after uploading it, whether or not that upload succeeded.
 */
public interface ScanFile {
    InputStream getInputStream() throws IOException;

    /**
     * @return The length of the stream returned by {@link ScanFile#getInputStream}
     */
    long getLength() throws IOException;

    /**
     * @return The clockwise rotation of the stream returned by {@link ScanFile#getInputStream}
     */
    int getRotationDegrees() throws IOException;

    void delete();

    void close();
}
