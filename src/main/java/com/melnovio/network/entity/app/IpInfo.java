/*
 * Response describing an address lookup: an IP string with its country code and name. Gson fills
 * these by reflection through the private fields' names.
 */
package com.melnovio.network.entity.app;

import com.melnovio.network.api.base.BaseResponse;

import model.Copyable;

public class IpInfo extends BaseResponse implements Copyable {

    private String country_code;
    private String country_name;
    private String ip;

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public String getCountry_name() {
        return country_name;
    }

    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Lists ip first even though it is declared last. Any field the response lacked prints as
     * null.
     */
    @Override
    public String toString() {
        return "IpInfo{" +
                "ip='" + ip + '\'' +
                ", country_code='" + country_code + '\'' +
                ", country_name='" + country_name + '\'' +
                '}';
    }
}
