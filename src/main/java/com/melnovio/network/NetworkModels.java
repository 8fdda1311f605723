/*
 * Groups two empty marker classes whose type alone signals a foreground or background transition.
 */
package com.melnovio.network;

/**
 * Events posted on EventBus when the app comes back to the foreground (ForegroundEvent) and goes to
 * the background (BackgroundEvent).
 */
public class NetworkModels {
    public static class ForegroundEvent {
    }

    public static class BackgroundEvent {
    }
}
