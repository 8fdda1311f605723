// Stand-in for OkGo (com.lzy.okgo, not served by any registry): a callback with empty defaults.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class AbsCallback<T> implements Callback<T> {
    @Override
    public void onCacheSuccess(Response<T> response) {
    }

    @Override
    public void onError(Response<T> response) {
        if (response.getException() != null) response.getException().printStackTrace();
    }
}
