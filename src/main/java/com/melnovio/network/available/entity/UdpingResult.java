package com.melnovio.network.available.entity;

import model.Copyable;
import app.proxy.ProxyNode;

/**
 * Implements ProxyNode.UdpStats so it can be passed straight to setUdpStats on the line quality
 * without conversion.
 */
public class UdpingResult implements Copyable, ProxyNode.UdpStats {

    public long avgRtt;
    public long loss;

    public UdpingResult(long avgRtt, long loss) {
        this.avgRtt = avgRtt;
        this.loss = loss;
    }

    @Override
    public long getUdpAvgRtt() {
        return avgRtt;
    }

    @Override
    public long getUdpLoss() {
        return loss;
    }

    @Override
    public String toString() {
        return "UdpingResult{" +
                "avgRtt=" + avgRtt +
                ", loss=" + loss +
                '}';
    }
}
