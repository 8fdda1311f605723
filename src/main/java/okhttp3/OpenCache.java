/*
 * Returns null when the client has no cache or nothing usable is stored; sits in okhttp3 to reach
 * Cache.get, which is not public.
 */
package okhttp3;

/**
 * Reads a stored response of the client's HTTP cache without going to the network.
 */
public class OpenCache {
    public static Response getFromCache(OkHttpClient client, Request request) {
        Cache cache = client.cache();
        return cache == null ? null : cache.get(request);
    }
}
