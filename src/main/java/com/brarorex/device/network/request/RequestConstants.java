/*
 * Holds the placeholder logged in place of arguments that must stay hidden.
 */
package com.brarorex.device.network.request;

/**
 * Utility class.
 *
 */
public final class RequestConstants {

    public static final String MASKED = "**masked**";

    private RequestConstants() {
    }
}
