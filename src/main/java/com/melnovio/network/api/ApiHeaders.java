package com.melnovio.network.api;

import java.util.Map;

/**
 * The common parameters as request parameters.
 */
public class ApiHeaders {
    public static Map<String, String> getHeaders() {
        return CommonParams.getParams();
    }
}
