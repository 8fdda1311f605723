// Stand-in for OkGo (com.lzy.okgo, not served by any registry): the HTTP method names.
package com.lzy.okgo.model;

public enum HttpMethod {
    POST
}
