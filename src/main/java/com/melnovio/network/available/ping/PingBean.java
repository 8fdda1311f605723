/*
 * Holds the parsed figures of one ping run: target and resolved address, success flag, the four
 * round-trip statistics in milliseconds, packet counts, loss and TTL. toString prints only the
 * address, success, average and loss.
 */
package com.melnovio.network.available.ping;

/**
 * Result of one ping run: the address, whether it answered, round-trip times (ms) and loss (%).
 */
public class PingBean {
    private String address;
    /**
     * The resolved address of address; address itself may be a host name.
     */
    private String ip;
    private boolean success;
    private float rttMin;
    private float rttAvg;
    private float rttMax;
    /**
     * Mean deviation of the round-trip times, in milliseconds.
     */
    private float rttMDev;
    /**
     * Packets sent and packets answered; lossRate is kept separately rather than derived from
     * them.
     */
    private int transmitted;
    private int receive;
    /**
     * Percentage of packets lost, 0 to 100; 2 of 10 lost gives 20.
     */
    private float lossRate;
    /**
     * Total run time as one whole number.
     */
    private int allTime;
    /**
     * Time-to-live from the replies.
     */
    private int ttl;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setRttMin(float rttMin) {
        this.rttMin = rttMin;
    }

    public float getRttAvg() {
        return rttAvg;
    }

    public void setRttAvg(float rttAvg) {
        this.rttAvg = rttAvg;
    }

    public void setRttMax(float rttMax) {
        this.rttMax = rttMax;
    }

    public void setRttMDev(float rttMDev) {
        this.rttMDev = rttMDev;
    }

    public void setTransmitted(int transmitted) {
        this.transmitted = transmitted;
    }

    public void setReceive(int receive) {
        this.receive = receive;
    }

    public float getLossRate() {
        return lossRate;
    }

    public void setLossRate(float lossRate) {
        this.lossRate = lossRate;
    }

    public void setAllTime(int allTime) {
        this.allTime = allTime;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    @Override
    public String toString() {
        // Prints loss with a "%" sign, matching the percent scale of lossRate.
        return "PingBean{" + address + "(" + ip + ") success=" + success + ", avg=" + rttAvg + "ms, loss=" + lossRate + "%}";
    }
}
