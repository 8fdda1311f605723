/*
 * Request body for asking the server for a connection; Gson writes each field under its annotated
 * key. regionID has no annotation and goes out as "regionID". The two line lists hold integer ids
 * to leave out or to allow.
 */
package com.melnovio.network.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import model.Copyable;

public class ConnectReq implements Copyable {
    public int regionID;

    @SerializedName("userId")
    public int userId;

    @SerializedName("mac")
    public String mac;
    @SerializedName("uuid")
    public String uuid;
    @SerializedName("device")
    public String device;

    @SerializedName("methods")
    public String[] methods;

    @SerializedName("available_proto")
    public String[] available_proto;

    @SerializedName("proto")
    public String proto;
    @SerializedName("recommendLine")
    public boolean recommendLine;

    @SerializedName("exclude_line")
    public List<Integer> exclude_line;

    @SerializedName("available_line")
    public List<Integer> available_line;

}
