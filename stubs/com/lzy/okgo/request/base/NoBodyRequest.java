// Stand-in for OkGo (com.lzy.okgo, not served by any registry): a request whose parameters go into the query string.
package com.lzy.okgo.request.base;

import okhttp3.HttpUrl;

public abstract class NoBodyRequest<T, R extends NoBodyRequest> extends Request<T, R> {
    public NoBodyRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request generateRequest() {
        HttpUrl.Builder url = HttpUrl.get(this.url).newBuilder();
        for (String[] param : params) {
            url.addQueryParameter(param[0], param[1]);
        }
        return requestBuilder().url(url.build()).get().build();
    }
}
