/*
 * Uses one shared Gson instance, which Gson allows across threads. The Class overload forwards to
 * the Type one, so both share the empty-input check.
 */
package com.tordevio.core.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Gson wrapper. fromJson returns null for null or empty input and throws on malformed JSON.
 */
public final class JsonUtils {
    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return fromJson(json, (Type) clazz);
    }

    /**
     * For generic targets such as a List of some type, pass a TypeToken's type so the element
     * types survive.
     */
    public static <T> T fromJson(String json, Type type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return GSON.fromJson(json, type);
    }
}
