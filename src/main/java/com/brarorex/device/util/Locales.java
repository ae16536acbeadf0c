/*
 * Null-safe locale comparison, parsing of underscore-separated locale strings, and a paper-size
 * check by country suffix.
 */
package com.brarorex.device.util;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class Locales {
    private Locales() {

    }

    public static boolean equals(Locale l1, Locale l2) {
        return (l1 == null && l2 == null) || (l1 != null && l1.equals(l2));
    }

    public static Locale fromString(final String str) {
        Locale result = null;
        if (str != null) {
            // "en_GB" gives language en and country GB, parts after the second are ignored, and
            // "en" gives an empty country.
            final String[] localeParts = str.split("_");
            if (localeParts.length >= 2) {
                result = new Locale(localeParts[0], localeParts[1]);
            } else {
                result = new Locale(str, "");
            }
        }
        return result;
    }

    public static boolean isUsingIsoPaperSizes(final String lang) {
        boolean result = true;
        final String cleanLang = StringUtils.trimToEmpty(lang).toLowerCase(Locale.US);
        // "en_US" or "fr_CA" return false; null, "en" and every other value return true.
        if (cleanLang.endsWith("_us") || cleanLang.endsWith("_ca")) {
            result = false;
        }
        return result;
    }

}
