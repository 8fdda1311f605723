package app.proxy;

/**
 * 代理节点接口的实现
 */
public class ProxyNodeImpl implements ProxyNode, ProxyNode.UdpStats {

  private final int unsetValue = -1;

  private final int defaultValue = 1;

  private int index;
  private boolean cached;
  private boolean alive;
  private int rank;
  private float lossRate = 0f;
  private int avgRttMs = 0;
  private int available = unsetValue;
  private long udpAvgRtt;
  private long udpLoss;

  private boolean aliveTested = false;
  private boolean checked = false;

  /**
   * 比较两个代理节点的丢包率（lossRate）和平均延迟（avgRttMs）
   */
  private int compareLossAndRtt(ProxyNode proxy) {
    // Lower loss rate sorts first; equal loss rates with a lower RTT also give -1, and equal loss
    // rates and RTTs give 0.
    return this.lossRate < proxy.getLossRate()
            || (Math.abs(this.lossRate - proxy.getLossRate()) == 0 && (this.avgRttMs < proxy.getAvgRttMs()))
        ? -1
        : this.lossRate == proxy.getLossRate() && this.avgRttMs == proxy.getAvgRttMs() ? 0 : 1;
  }

  /**
   * 根据节点的存活状态进行比较
   */
  @Override
  public int compareTo(ProxyNode other) {
    // A null other gives -1, and an alive node against a dead one keeps -1, so alive nodes sort
    // first.
    int res = -1;
    if (null == other) {
      return res;
    }
    if (this.isAlive() && other.isAlive()) {
      //都存活分数比较
      res = compareLossAndRtt(other);
    } else if (!this.isAlive()) {
      // A dead node sorts after an alive one; two dead nodes fall back to loss and RTT comparison.
      res = other.isAlive() ? 1 : compareLossAndRtt(other);
    }

    return res;
  }

  @Override
  public void setUdpStats(UdpStats stats) {

    // A null stats leaves checked and the previous values unchanged.
    if (null == stats) {
      return;
    }

    checked = true;

    udpAvgRtt = stats.getUdpAvgRtt();
    udpLoss = stats.getUdpLoss();
  }

  @Override
  public void setAlive(boolean alive) {
    this.aliveTested = true;
    this.alive = alive;
  }

  @Override
  public void setAvailable(int available) {
    // Setting available also marks the UDP result present, so hasResult turns true.
    this.checked = true;
    this.available = available;
  }

  @Override
  public float getLossRate() {
    return this.lossRate;
  }

  @Override
  public void setIndex(int index) {
    this.index = index;
  }

  @Override
  public boolean hasResult() {
    return checked;
  }

  @Override
  public int getAvailable() {
    return available;
  }

  @Override
  public int getAvgRttMs() {
    return avgRttMs;
  }

  @Override
  public long getUdpAvgRtt() {
    return udpAvgRtt;
  }

  @Override
  public long getUdpLoss() {
    return udpLoss;
  }

  @Override
  public boolean hasAliveResult() {
    return aliveTested;
  }

  @Override
  public boolean isCached() {
    return cached;
  }

  @Override
  public void setAvgRttMs(int avgRttMs) {
    this.avgRttMs = avgRttMs;
  }

  @Override
  public void setLossRate(float lossRate) {
    this.lossRate = lossRate;
  }

  @Override
  public int getRank() {
    return rank;
  }

  @Override
  public UdpStats getUdpStats() {
    // Returns this node itself, so the stats reflect later setUdpStats calls.
    return this;
  }

  @Override
  public void setRank(int rank) {
    this.rank = rank;
  }

  @Override
  public void setCached(boolean cached) {
    this.cached = cached;
  }

  @Override
  public boolean isReachable() {
    // available starts at -1, so a node is unreachable until a positive value is set; 0 is also
    // unreachable.
    return available > 0;
  }

  @Override
  public boolean isAlive() {
    return this.alive;
  }

  @Override
  public int getIndex() {
    return index;
  }
}
