/*
 * Attaches an appender to the root logback logger that writes each event as a formatted line to
 * the stream passed to start, and raises the root level to DEBUG while it runs; stop detaches the
 * appender and puts the old level back. The appender and the saved level are shared between the
 * two synchronized methods.
 */
package com.brarorex.embedded.remotelog.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.OutputStreamAppender;

import com.brarorex.embedded.remotelog.DeviceLogger;
import com.brarorex.embedded.remotelog.config.Configuration;

import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects debug-level logback output of the whole application into the given stream.
 */
public class LogbackDebugLogger implements DeviceLogger {

    private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%thread] %logger{36} - %msg%n";

    private OutputStreamAppender<ILoggingEvent> appender;
    private Level previousRootLevel;

    @Override
    public synchronized void start(Configuration config, OutputStream os) {
        // Assumes SLF4J is bound to logback; with another binding this cast fails with
        // ClassCastException.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        ch.qos.logback.classic.Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern(PATTERN);
        encoder.start();

        appender = new OutputStreamAppender<>();
        appender.setContext(context);
        appender.setName("remote-debug-log");
        appender.setEncoder(encoder);
        // Output reaches the stream's buffer per event; uploads happen only on the client's flush.
        appender.setImmediateFlush(false);
        appender.setOutputStream(os);
        appender.start();

        // Saved so stop can put it back; raising the root level also sends debug output to any
        // other appender on the root.
        previousRootLevel = root.getLevel();
        root.setLevel(Level.DEBUG);
        root.addAppender(appender);
    }

    @Override
    public synchronized void stop() {
        // A stop before start, or a second stop, does nothing.
        if (appender == null) {
            return;
        }
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        ch.qos.logback.classic.Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
        // The appender is detached before it is stopped, so no event reaches a stopped appender.
        root.detachAppender(appender);
        root.setLevel(previousRootLevel);
        appender.stop();
        appender = null;
    }
}
