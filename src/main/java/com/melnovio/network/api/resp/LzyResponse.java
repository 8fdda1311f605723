/*
 * A generic serializable envelope holding a numeric code, a message and a typed payload; toString
 * prints the three fields on indented lines.
 */
package com.melnovio.network.api.resp;

import java.io.Serializable;

/**
 * <p>描述：统一返回结果的泛型类</p>
 * 一般情况下所有的server，返回给前端的数据格式，基本都是统一的。
 * 例如：成功时返回的数据。失败时返回的数据，通知是否,本次成功等一系列的信息
 */
public class LzyResponse<T> implements Serializable {
    private static final long serialVersionUID = 5213230387175987834L;
    public int code;
    public String msg;
    public T data;   //一般来说,服务器请求返回的结果,都会包含该字段,用于返回具体的数据,这里提取出来

    @Override
    public String toString() {
        return "LzyResponse{" +
                "\n\tcode=" + code +
                "\n\tmsg='" + msg + '\'' +
                "\n\tdata=" + data +
                "\n}";
    }
}
