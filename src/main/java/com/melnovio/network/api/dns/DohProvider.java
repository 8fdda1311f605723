/*
 * Defines a DNS-over-HTTPS source. It builds a lookup request for a host and record type, turns a
 * response into addresses and errors, and creates cancellable tasks that report through a
 * ResultListener.
 */
package com.melnovio.network.api.dns;

import androidx.annotation.NonNull;

import java.net.InetAddress;
import java.util.List;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public interface DohProvider {
    Task newTask(OkHttpClient client, String hostName, int queryType, boolean cache, ResultListener listener);

    Request buildRequest(String hostName, int type, boolean ipv6);

    void handleResponse(Response response, String host, Set<InetAddress> results, List<Exception> e);

    interface Task {
        void execute();

        void cancel();
    }

    interface ResultListener {
        void onSuccess(@NonNull List<InetAddress> addresses);

        void onFailure(@NonNull Throwable e);
    }

    HttpUrl getUrl();
}
