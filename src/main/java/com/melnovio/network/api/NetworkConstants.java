package com.melnovio.network.api;

/**
 * Values sent with the account and connect requests, set once at start from the app flavor.
 */
public class NetworkConstants {
    /**
     * Public mutable statics, read each time CommonParams builds its fields.
     */
    public static String DEVICE = "android";
    public static String ORG = "";
    public static String AUTH_TYPE = "device";
    public static String LANGUAGE = "en";

    public static void setFlavorAndLanguage(String flavor, String language) {
        // ORG stays empty and LANGUAGE stays "en" until this is called.
        ORG = flavor;
        LANGUAGE = language;
    }
}
