/*
 * Base for settings stored as a serialized Hashtable in a file under the platform home directory.
 * In PMITC mode the subclass's file name gets a ".pmitc" suffix, so each mode keeps a separate
 * file. load returns an empty table when the file is missing or cannot be read. save replaces the
 * whole file with the given table and reports success as a boolean instead of throwing.
 */
package com.brarorex.device.init;

import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.util.IOUtils;

import java.io.File;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class BaseConfig {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    private final String filename;

    BaseConfig(String filename) {
        if (Controller.getInstance().getAppMode() == AppMode.PMITC)
            this.filename = filename + ".pmitc";
        else
            this.filename = filename;
    }

    Hashtable<String, Object> load() {
        File dataFile = getFile();
        if (dataFile.exists()) {
            try {
                // A file holding some other type fails this cast; the ClassCastException is caught
                // below and treated like a missing file.
                return (Hashtable) IOUtils.deserializeObjectFromFile(dataFile);
            } catch (Exception e) {
                logger.error("Error loading cached " + filename, e);
            }
        }
        logger.debug("No file exists to load");
        return new Hashtable<String, Object>();
    }

    boolean save(Hashtable<String, Object> config) {
        try {
            IOUtils.serializeObjectToFile(getFile(), config);
            return true;
        } catch (Exception e) {
            logger.error("Error saving " + filename + " cache", e);
            return false;
        }
    }

    private File getFile() {
        // Resolved on every call from the Controller's platform rather than cached.
        return new File(Controller.getInstance().getPlatform().getHomeDirectory(), filename);
    }

    /**
     * Example: " yes" gives true, "n" gives false, and null or blank gives defaultValue; any other
     * text not starting with Y, such as "true", gives false.
     */
    static boolean parseYesNo(String value, boolean defaultValue) {
        if (StringUtils.isBlank(value))
            return defaultValue;
        return value.trim().toUpperCase(Locale.US).startsWith("Y");
    }

}
