package com.brarorex.ricoh.ssdk.auth;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.digest.MurmurHash3;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts usernames into forms accepted by the Smart SDK auth manager.
 *
 * {@link #sanitise(String)} replaces characters the Smart SDK does not accept with allowed ones.
 * {@link #convert(String)} hashes the UTF-8 bytes of the username with 32-bit MurmurHash3 and returns the
 * unsigned result as a decimal string.
 */
public class SmartSdkCompatibleUsernameConverter {
    /*
     * Each char in INVALID_CHARS is replaced with the char at the same position in VALID_REPLACEMENT_CHARS.
     */
    private static final String INVALID_CHARS = " \":";
    /**
     * Both strings must stay the same length: StringUtils.replaceChars deletes any search char
     * that has no counterpart at the same index.
     */
    private static final String VALID_REPLACEMENT_CHARS = "_'-";

    private static final Logger logger = LoggerFactory.getLogger(SmartSdkCompatibleUsernameConverter.class);

    private SmartSdkCompatibleUsernameConverter() {
        // noop
    }

    /**
     * A null username returns null; an empty username returns empty.
     */
    public static String sanitise(String username) {
        // replace invalid chars
        return StringUtils.replaceChars(username, INVALID_CHARS, VALID_REPLACEMENT_CHARS);
    }

    public static String convert(String username) {
        // If an exception is caught, the unhashed username is returned, so callers may get text
        // rather than a decimal number.
        String hashResult = username;
        try {
            // A null username throws NullPointerException here, and it is not caught.
            byte[] bytes = username.getBytes("UTF-8");
            long hash = MurmurHash3.hash32x86(bytes, 0, bytes.length, 0);

            // mask so the signed 32 bit hash is treated as unsigned
            hashResult = Long.toString(hash & 0xFFFFFFFFL);
            // A hash of -1 is logged and returned as 4294967295.
            logger.debug("Hash result: {}", hash & 0xFFFFFFFFL);
        } catch (UnsupportedEncodingException e) {
            logger.error("Username Encoding is not supported on this device.", e);
        } catch (IllegalArgumentException e) {
            logger.error("Could not convert username '{}'", username, e);
        }
        return hashResult;
    }
}
