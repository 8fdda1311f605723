/*
 * Copyable record of one line's measured quality: availability, average RTT, loss rate, ping
 * outcome, address, resolved IP and UDP ping stats. available defaults to -1, while avgRttMs and
 * lost default to 0.
 */
package com.melnovio.network.available.entity;

import model.Copyable;

public class LineResult implements Copyable {

    // 可用性
    public int available = -1;

    public int avgRttMs = 0;
    // 丢包率
    public float lost = 0;

    public boolean pingSuccess;

    public String address;
    public String ip;


    public UdpingResult result;

    @Override
    public String toString() {
        return "LineResult{" +
                "available=" + available +
                ", avgRttMs=" + avgRttMs +
                ", lost=" + lost +
                ", pingSuccess=" + pingSuccess +
                ", address='" + address + '\'' +
                ", ip='" + ip + '\'' +
                ", result=" + result +
                '}';
    }
}
