/*
 * Wraps one string value, fixed once set by the constructor.
 */
package com.melnovio.common.ad;

public class AdKeyHolder {
    public final String value;

    public AdKeyHolder(String value) {
        this.value = value;
    }
}
