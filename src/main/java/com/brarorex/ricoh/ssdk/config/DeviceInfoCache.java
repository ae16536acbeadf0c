/*
 * Writes and reads a single DeviceInfo cache file named device-info inside the given home
 * directory. Failures are logged and swallowed, so neither save nor load throws on a write, read
 * or parse error.
 */
package com.brarorex.ricoh.ssdk.config;

import com.brarorex.device.util.IOUtils;

import java.io.File;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches device properties as a JSON file in the home directory.
 */
public class DeviceInfoCache {
    private static final Logger logger = LoggerFactory.getLogger(DeviceInfoCache.class);
    private static final String DEVICE_INFO_FILE = "device-info";

    private final String homeDirectory;

    public DeviceInfoCache(String homeDirectory) {
        this.homeDirectory = homeDirectory;
    }

    public void save(DeviceInfo deviceInfo) {
        File fileToWrite = new File(homeDirectory, DEVICE_INFO_FILE);
        // Any exception from writing is logged with the path and message and not rethrown, so
        // callers cannot tell whether the save succeeded.
        try {
            IOUtils.writeToJsonFile(fileToWrite, deviceInfo, DeviceInfo.class);
        } catch (Exception e) {
            logger.error("Error writing device info cache: {}. {}", fileToWrite.getAbsolutePath(), e.getMessage());
        }
    }

    @Nullable
    public DeviceInfo load() {
        File fileToRead = new File(homeDirectory, DEVICE_INFO_FILE);
        // A missing path and a directory of that name both count as no cache.
        if (!fileToRead.exists() || !fileToRead.isFile()) {
            logger.debug("Device info cache does not exist.");
            return null;
        }

        try {
            // Callers must handle null, which means no usable cache: the file is absent, is not a
            // regular file, or reading it threw an exception.
            return IOUtils.readFromJsonFile(fileToRead, DeviceInfo.class);
        } catch (Exception e) {
            logger.error("Error reading device info cache: {}. {}", fileToRead.getAbsolutePath(), e.getMessage());
            return null;
        }
    }
}
