// Stand-in for OkGo (com.lzy.okgo, not served by any registry): the request callback, called on the main thread.
package com.lzy.okgo.callback;

import com.lzy.okgo.convert.Converter;
import com.lzy.okgo.model.Response;

public interface Callback<T> extends Converter<T> {
    void onSuccess(Response<T> response);

    void onCacheSuccess(Response<T> response);

    void onError(Response<T> response);
}
