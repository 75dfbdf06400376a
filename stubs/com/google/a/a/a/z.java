/*
 * Stand-in for the analytics library's event builder (obfuscated com.google.a.a.a.z, MapBuilder):
 * z.a(category, action, label, value) makes an event, a() gives it as a map.
 */
package com.google.a.a.a;

import java.util.HashMap;
import java.util.Map;

public class z {

    private final Map<String, String> map = new HashMap<>();

    /** createEvent. */
    public static z a(String category, String action, String label, Long value) {
        z builder = new z();
        builder.map.put("category", category);
        builder.map.put("action", action);
        builder.map.put("label", label);
        builder.map.put("value", String.valueOf(value));
        return builder;
    }

    /** build. */
    public Map<String, String> a() {
        return map;
    }
}
