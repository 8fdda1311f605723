/*
 * Holds fixed string and integer values, grouped in nested holder classes for API keys, response
 * result codes and connection modes. Top-level fields add a preference key, an attempt limit,
 * protocol numbers and platform details. Nothing here is computed, and every field is a
 * compile-time constant.
 */
package com.melnovio.core;

/**
 * Application-wide constants
 */
public class AppConstants {

    // API Configuration Keys
    public static class ApiKeys {
        public static final String SIGNING_KEY = "YOUR_SIGNING_KEY";
        public static final String APP_ID = "YOUR_APP_ID";
    }

    // API Response Codes
    public static class ResultCode {
        public static final String OK = "ok";
        public static final String FAIL = "fail";
    }

    // Connection Modes
    public static class ConnectMode {
        public static final String NORMAL = "normal";
        public static final String STREAMING = "streaming";
        public static final String GAME = "game";
    }

    // Preferences key
    public static final String OFFER_FLAG_KEY = "is_had_offer";

    public static final int MAX_ATTEMPTS = 10;

    public static final int PROTOCOL_VERSION = 2;
    public static final int PROTOCOL_TYPE = 3;

    // Platform Information
    public static final String PLATFORM = "Android";
    public static final String DEVICE_TYPE = "tv";
}
