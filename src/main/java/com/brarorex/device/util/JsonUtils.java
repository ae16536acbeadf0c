/*
 * Parses JSON text with Gson into untyped maps and lists, turns null results into empty
 * collections, and converts a list into integers.
 */
package com.brarorex.device.util;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtils {

    protected static final Logger logger = LoggerFactory.getLogger(JsonUtils.class);

    @SuppressWarnings("unchecked")
    public static <T, U> Map<T, U> jsonToMap(String json) {
        Map<T, U> result = null;
        // With the raw Map type Gson builds its default types, so JSON numbers arrive as Double;
        // null or empty input gives null.
        result = new Gson().fromJson(json, Map.class);
        if (result == null) {
            result = new HashMap<T, U>();
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> jsonToArray(String json) {
        List<T> result = null;
        result = new Gson().fromJson(json, List.class);
        if (result == null) {
            result = new ArrayList<T>();
        }
        return result;
    }

    public static List<Integer> jsonToIntArray(String json) {
        List<Object> values = jsonToArray(json);
        List<Integer> result = new ArrayList<Integer>();
        for (Object value : values) {
            int num = 0;
            try {
                // Doubles are truncated, so 2.7 becomes 2; strings are parsed, and a null element
                // or bad string is logged and adds 0.
                num = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                logger.error("Failed to parse string to int, {}", value);
            }
            result.add(num);
        }
        return result;
    }
}
