/*
 * applyTo fits one client builder with three linked parts: a Dns that prefers a thread-local
 * override, an EventListener factory that reads the request's tag, and this interceptor. intercept
 * copies a request's Dns tag into the thread-local while the rest of the chain runs, and the
 * wrapped Dns finds it there; requests without the tag resolve through the builder's earlier Dns.
 */
package okhttp3;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets one request choose its own Dns and EventListener through its tags (Request.tag(Dns.class),
 * Request.tag(EventListener.class)), so a probe can be pinned to given addresses.
 */
public class InjectInterceptor implements Interceptor {
    /**
     * At most one override per thread, set only inside intercept; removing it in finally keeps a
     * pooled thread from carrying it into the next call.
     */
    private static final ThreadLocal<Dns> CURRENT = new ThreadLocal<>();

    public static void applyTo(OkHttpClient.Builder builder, String primaryUrl) {
        // Read before builder.dns replaces it, so the wrapper falls back to whatever Dns the
        // builder had.
        Dns fallback = builder.dns;
        builder.dns(hostname -> {
            Dns dns = CURRENT.get();
            return dns != null ? dns.lookup(hostname) : fallback.lookup(hostname);
        });
        builder.eventListenerFactory(call -> {
            EventListener listener = call.request().tag(EventListener.class);
            // An untagged call gets no listener, and any factory set on the builder before is
            // replaced.
            return listener != null ? listener : EventListener.NONE;
        });
        // An application interceptor runs before the connection is made, so the override is in
        // place when the route is resolved.
        builder.addInterceptor(new InjectInterceptor());
    }

    /**
     * Answers host with the given addresses and every other name through fallback.
     */
    public static Dns fixedDns(String host, List<InetAddress> addresses, Dns fallback) {
        return hostname -> {
            // Exact string match, so a subdomain of host goes to fallback.
            if (hostname.equals(host)) {
                // A Dns must return a non-empty list or throw UnknownHostException, so an empty
                // pin fails as an unknown host.
                if (addresses.isEmpty()) throw new UnknownHostException(hostname);
                return new ArrayList<>(addresses);
            }
            return fallback.lookup(hostname);
        };
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Dns dns = chain.request().tag(Dns.class);
        if (dns == null) {
            return chain.proceed(chain.request());
        }
        // OkHttp resolves the route on the thread that runs the chain.
        CURRENT.set(dns);
        try {
            return chain.proceed(chain.request());
        } finally {
            CURRENT.remove();
        }
    }
}
