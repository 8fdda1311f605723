/*
 * A serializable code-and-message result without a payload; toLzyResponse copies both into a raw
 * LzyResponse whose data stays null.
 */
package com.melnovio.network.api.resp;

import java.io.Serializable;

/**
 * <p>描述：最简单的回调结果封装</p>
 */
public class SimpleResponse implements Serializable {
    private static final long serialVersionUID = -1477609349345966116L;
    public int code;
    public String msg;

    public LzyResponse toLzyResponse() {
        LzyResponse response = new LzyResponse();
        response.code = code;
        response.msg = msg;
        return response;
    }
}
