/*
 * Key material for a line, with an expiry; isExp compares exp with the current time in whole
 * seconds since the epoch.
 */
package com.melnovio.network.available.entity;

import java.io.Serializable;
import java.util.Date;

import model.Copyable;

public class LineKeyInfo implements Serializable, Copyable {
    public Long exp;
    public String pub_key;
    public String secret;

    public boolean isExp() {
        int secondsSinceEpoch = (int) (new Date().getTime() / 1000);
        return (secondsSinceEpoch > exp);
    }
}
