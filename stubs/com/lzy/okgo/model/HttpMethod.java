// Stand-in for OkGo (com.lzy.okgo, not served by any registry): the HTTP method names.
package com.lzy.okgo.model;

public enum HttpMethod {
    GET("GET"), POST("POST");

    private final String value;

    HttpMethod(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
