/*
 * build records the primary URL's host as secure; addSecureHosts adds more names, installs the
 * hostname verifier on the builder and builds the client, so it comes last. The verifier first
 * checks the certificate against the real host, and only for an IP-address host does it try each
 * secure name in turn.
 */
package okhttp3;

import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;

import okhttp3.internal.Util;
import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * Builds the API client. Backup and line hosts are reached by IP address while they present the
 * certificate of the product hosts, so a certificate valid for a secure host is accepted for an IP
 * address.
 */
public class OpenOkHttpClient {
    private final OkHttpClient.Builder builder;
    private final Set<String> secureHosts = new HashSet<>();

    private OpenOkHttpClient(OkHttpClient.Builder builder, String primaryUrl) {
        this.builder = builder;
        // A null or unparsable primary URL adds no host; only the hosts passed later are secure
        // then.
        HttpUrl url = primaryUrl == null ? null : HttpUrl.parse(primaryUrl);
        if (url != null) {
            secureHosts.add(url.host());
        }
    }

    public static OpenOkHttpClient build(OkHttpClient.Builder builder, String primaryUrl) {
        return new OpenOkHttpClient(builder, primaryUrl);
    }

    public OkHttpClient addSecureHosts(Set<String> hosts) {
        secureHosts.addAll(hosts);
        HostnameVerifier verifier = OkHostnameVerifier.INSTANCE;
        // The lambda reads the live set, not a copy, so names added by a later addSecureHosts call
        // also count for a client built earlier.
        builder.hostnameVerifier((host, session) -> {
            if (verifier.verify(host, session)) {
                return true;
            }
            // A named host that fails the normal check is refused at once; a certificate for a
            // secure host presented by an IP-address host passes only through the loop below.
            if (!Util.verifyAsIpAddress(host)) {
                return false;
            }
            for (String secure : secureHosts) {
                if (verifier.verify(secure, session)) {
                    return true;
                }
            }
            return false;
        });
        return builder.build();
    }
}
