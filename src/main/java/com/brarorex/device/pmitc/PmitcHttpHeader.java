package com.brarorex.device.pmitc;

import java.util.UUID;

class PmitcHttpHeader {
    // STANDARD HTTP HEADERS
    static final String AUTHORIZATION = "Authorization";
    static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";

    // CUSTOM HTTP HEADERS
    static final String CORRELATION_ID = "X-PMITC-Correlation-ID";
    // Number of random characters following the correlation ID prefix
    static final int CORRELATION_ID_RANDOM_LENGTH = 20;
    static final String CORRELATION_PREFIX = "RICOH-APP|";
    static final String USER_TOKEN = "X-Pmitc-User-Token";

    private PmitcHttpHeader() {}

    static String newCorrelationID() {
        // A UUID has 32 hex digits once its 4 dashes are removed, and 20 of them follow the
        // prefix. CORRELATION_ID_RANDOM_LENGTH must stay at 32 or less.
        return CORRELATION_PREFIX + UUID.randomUUID().toString().replace("-", "").substring(0, CORRELATION_ID_RANDOM_LENGTH);
    }
}
