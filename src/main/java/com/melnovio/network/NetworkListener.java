/*
 * Declares the callbacks the networking code raises for connection changes, route probes, reports,
 * pings, line updates and errors. It also provides a process-wide holder for the one registered
 * listener. Every callback has an empty default, so implementers override only what they need.
 * Callers can invoke getListener() without null checks, because setListener replaces null with a
 * shared no-op instance.
 */
package com.melnovio.network;

import com.melnovio.network.api.ApiEndpoint;
import com.melnovio.network.available.ping.PingEvent;

import java.util.List;
import java.util.Map;

/**
 * Hooks for the app on network events (host tests, DNS, pings, line choice, connect errors).
 * Every method has an empty default; the holder never returns null.
 */
public interface NetworkListener {

    default void onConnectionChanged(boolean dohFailed) {
    }

    default void onStart() {
    }

    default void onRoutesUpdated(Map<String, ApiEndpoint> endpoints, Map<String, ApiEndpoint> appHosts) {
    }

    default void onReport(String host, String reason, String msg) {
    }

    default void onDisconnect() {
    }

    default void onStop() {
    }

    default void onPingResult(PingEvent event) {
    }

    default void onLinesUpdated(List<Integer> available, List<Integer> exclude, List<Integer> good, List<Integer> bad, int total) {
    }

    default void onError(Throwable throwable, int code, String msg) {
    }

    class ListenerHolder {
        private static final NetworkListener EMPTY = new NetworkListener() {
        };
        /**
         * The field is volatile so that a listener set on one thread is seen by callers on other
         * threads without locking.
         */
        private static volatile NetworkListener listener = EMPTY;

        public static NetworkListener getListener() {
            return listener;
        }

        public static void setListener(NetworkListener newListener) {
            listener = newListener == null ? EMPTY : newListener;
        }
    }
}
