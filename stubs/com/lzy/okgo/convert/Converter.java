// Stand-in for OkGo (com.lzy.okgo, not served by any registry): turns the raw response into T.
package com.lzy.okgo.convert;

public interface Converter<T> {
    T convertResponse(okhttp3.Response response) throws Throwable;
}
