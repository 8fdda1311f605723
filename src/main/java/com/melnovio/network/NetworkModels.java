package com.melnovio.network;

/**
 * Events posted on EventBus when the app comes back to the foreground (Response2) and goes to the
 * background (Request2).
 */
public class NetworkModels {
    public static class Response2 {
    }

    public static class Request2 {
    }
}
