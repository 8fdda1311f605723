/*
 * Sends DNS-over-HTTPS GET queries to one server URL and turns replies into address lists. newTask
 * builds the request and returns a Task whose execute enqueues it on the given OkHttpClient; the
 * reply goes through handleResponse and DnsCodec.decodeAnswers, and the outcome reaches the
 * listener exactly once on OkHttp's callback thread. cancel stops the call, which then reports
 * through onFailure.
 */
package com.melnovio.network.api.dns;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One DNS-over-HTTPS server: GET queries (RFC 8484) for A or AAAA records of a host.
 */
public class DohProviderImpl implements DohProvider {
    private static final MediaType DNS_MESSAGE = MediaType.get("application/dns-message");
    /**
     * 64 KiB, the largest a DNS message can be.
     */
    private static final int MAX_RESPONSE_SIZE = 64 * 1024;
    /**
     * The server endpoint; each query is added to it as the "dns" query field.
     */
    private final HttpUrl url;

    public DohProviderImpl(HttpUrl url) {
        this.url = url;
    }

    @Override
    public Task newTask(OkHttpClient client, String hostName, int type, boolean cache, ResultListener listener) {
        Request request = buildRequest(hostName, type, type == DnsCodec.TYPE_AAAA);
        if (!cache) {
            // When cache is false the request bypasses OkHttp's HTTP cache and always goes to the
            // server.
            request = request.newBuilder().cacheControl(CacheControl.FORCE_NETWORK).build();
        }
        Call call = client.newCall(request);
        return new Task() {
            @Override
            public void execute() {
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call c, @NonNull IOException e) {
                        listener.onFailure(e);
                    }

                    @Override
                    public void onResponse(@NonNull Call c, @NonNull Response response) {
                        // A LinkedHashSet drops repeated addresses while keeping the server's
                        // order.
                        Set<InetAddress> results = new LinkedHashSet<>();
                        List<Exception> errors = new ArrayList<>();
                        handleResponse(response, hostName, results, errors);
                        if (!errors.isEmpty()) {
                            // Only the first collected error is reported; an empty address list
                            // without error still counts as success.
                            listener.onFailure(errors.get(0));
                        } else {
                            listener.onSuccess(new ArrayList<>(results));
                        }
                    }
                });
            }

            @Override
            public void cancel() {
                call.cancel();
            }
        };
    }

    @Override
    public Request buildRequest(String hostName, int type, boolean ipv6) {
        // Base64url with the padding removed is the form RFC 8484 expects in the "dns" field.
        String query = DnsCodec.encodeQuery(hostName, type).base64Url().replace("=", "");
        return new Request.Builder()
                .url(url.newBuilder().addQueryParameter("dns", query).build())
                .header("Accept", DNS_MESSAGE.toString())
                .build();
    }

    @Override
    public void handleResponse(Response response, String host, Set<InetAddress> results, List<Exception> e) {
        // try-with-resources closes the response on every path, so the connection is released.
        try (Response r = response) {
            if (!r.isSuccessful()) {
                throw new IOException("response: " + r.code() + " " + r.message());
            }
            ResponseBody body = r.body();
            // contentLength is -1 when the length is unknown, so only a declared length over 64
            // KiB is rejected here.
            if (body == null || body.contentLength() > MAX_RESPONSE_SIZE) {
                throw new IOException("bad DoH response body for " + host);
            }
            results.addAll(DnsCodec.decodeAnswers(host, body.source().readByteString()));
        } catch (Exception ex) {
            // Errors go into the caller's list instead of being thrown, so one method can feed
            // several providers' results into shared collections.
            e.add(ex);
        }
    }

    @Override
    public HttpUrl getUrl() {
        return url;
    }
}
