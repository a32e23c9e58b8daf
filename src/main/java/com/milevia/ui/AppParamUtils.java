package com.milevia.ui;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands objects from one screen to the next within the process: put stores a value, pull takes
 * it out (null when absent).
 */
public class AppParamUtils {
    private static final Map<String, Object> sParams = new HashMap<>();

    public static synchronized void put(String key, Object value) {
        sParams.put(key, value);
    }

    public static synchronized Object pull(String key) {
        return sParams.remove(key);
    }
}
