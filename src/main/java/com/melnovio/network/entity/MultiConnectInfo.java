/*
 * Response carrying a list of ConnectInfo.Config entries under "configs"; @Keep keeps the class
 * through code shrinking for reflective parsing.
 */
package com.melnovio.network.entity;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.melnovio.network.api.base.BaseResponse;

import java.util.List;

import connect.ConnectResult;

@Keep
public class MultiConnectInfo extends BaseResponse implements ConnectResult {

    @SerializedName("configs")
    public List<ConnectInfo.Config> configs;

}
