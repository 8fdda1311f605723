package com.melnovio.network.available.entity;

/**
 * Pairs a boxed value, which may be null, with the time it belongs to.
 */
public class TimedValue {

    public Integer value;
    public long time;

    public TimedValue(Integer value, long time) {
        this.value = value;
        this.time = time;
    }
}
