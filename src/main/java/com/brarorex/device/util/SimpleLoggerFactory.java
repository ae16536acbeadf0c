/*
 * Creates SLF4J loggers named by a class's simple name, without its package.
 */
package com.brarorex.device.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleLoggerFactory {

    public static Logger getLogger(Class clazz) {
        return LoggerFactory.getLogger(clazz.getSimpleName());
    }
}
