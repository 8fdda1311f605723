// Stand-in for OkGo (com.lzy.okgo, not served by any registry): its cache modes.
package com.lzy.okgo.cache;

public enum CacheMode {
    NO_CACHE, REQUEST_FAILED_READ_CACHE, IF_NONE_CACHE_REQUEST
}
