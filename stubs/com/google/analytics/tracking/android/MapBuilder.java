/*
 * Stand-in for the analytics library's MapBuilder: createEvent(category, action, label, value)
 * makes an event, build() gives it as a map.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> map = new HashMap<>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.map.put("category", category);
        builder.map.put("action", action);
        builder.map.put("label", label);
        builder.map.put("value", String.valueOf(value));
        return builder;
    }

    public Map<String, String> build() {
        return map;
    }
}
