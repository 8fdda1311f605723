// Stand-in for OkGo (com.lzy.okgo, not served by any registry): a request with a JSON or form body.
package com.lzy.okgo.request.base;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Posts the upJson string as the body, otherwise the parameters as a form; OkGo's file and
 * multipart uploads are absent here.
 */
public abstract class BodyRequest<T, R extends BodyRequest> extends Request<T, R> {
    private static final MediaType JSON = MediaType.get("application/json;charset=utf-8");
    private String json;

    public BodyRequest(String url) {
        super(url);
    }

    @SuppressWarnings("unchecked")
    public R upJson(String json) {
        this.json = json;
        return (R) this;
    }

    @Override
    protected String cacheKey() {
        return super.cacheKey() + (json == null ? "" : json);
    }

    @Override
    protected okhttp3.Request generateRequest() {
        RequestBody body;
        if (json != null) {
            body = RequestBody.create(JSON, json);
        } else {
            FormBody.Builder form = new FormBody.Builder();
            for (String[] param : params) {
                form.add(param[0], param[1]);
            }
            body = form.build();
        }
        return requestBuilder().url(url).post(body).build();
    }
}
