/*
 * Masks text before it is logged. Whole strings become runs of asterisks, and in email-like text
 * the domain after the @ is masked while the local part stays. Bundles are copied, and each String
 * or Integer value is masked one way or the other depending on whether its key is in a list of
 * non-email keys.
 */
package com.brarorex.util;

import android.os.Bundle;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Redact {
    private static final String MASK_CHAR = "*";

    private static final Logger logger = LoggerFactory.getLogger(Redact.class);

    public static String redactString(String text) {
        // '.' matches no line terminators, so newlines survive. "abc" becomes "***", and null
        // becomes "".
        return text == null ? "" : text.replaceAll(".", MASK_CHAR);
    }

    private static final Pattern EMAIL_PATTERN = Pattern.compile("(?<=\\w@)[\\w-]*\\.[\\w-]+([\\w.]+)");

    public static String redactEmail(String text) {
        try {
            if (text != null && text.contains("@")) {
                StringBuffer ret = new StringBuffer();
                Matcher m = EMAIL_PATTERN.matcher(text);
                while (m.find()) {
                    m.appendReplacement(ret, redactString(m.group()));
                }
                m.appendTail(ret);
                return ret.toString();
            }
        } catch (Exception ex) {
            logger.error("Exception in redactEmail method", ex);
        }
        return text;
    }

    public static Bundle redactBundle(Bundle bundle, String[] nonemails) {
        try {
            if (bundle != null && bundle.size() != 0) {
                Bundle ret = (Bundle) bundle.clone();
                for (String key : ret.keySet()) {
                    // Integer values are rewritten as strings in the copy.
                    if (ret.get(key) != null && (ret.get(key) instanceof Integer || ret.get(key) instanceof String)) {
                        if (nonemails == null || !Arrays.asList(nonemails).contains(key)) {
                            ret.putString(key, redactEmail(String.valueOf(ret.get(key))));
                        } else {
                            ret.putString(key, redactString(String.valueOf(ret.get(key))));
                        }
                    }
                }
                return ret;
            }
        } catch (Exception ex) {
            logger.error("Exception in redactBundle method", ex);
            return bundle;
        }
        // A null or empty bundle gives null. On an exception, the input bundle is returned
        // unmasked.
        return null;
    }

}
