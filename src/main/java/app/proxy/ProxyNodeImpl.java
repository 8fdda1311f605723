package app.proxy;

/**
 * 代理节点接口的实现
 */
public class ProxyNodeImpl implements ProxyNode, ProxyNode.UdpStats {

  private final int unsetValue = -1;

  private final int defaultValue = 1;

  private int index;
  private boolean selected;
  private boolean alive;
  private int rank;
  private float score = 0f;
  private int failures = 0;
  private int delay = unsetValue;
  private long udpAvgRtt;
  private long udpLoss;

  private boolean aliveTested = false;
  private boolean udpTested = false;

  /**
   * 比较两个代理节点的分数（score）和失败次数（failures）
   */
  private int compareScore(ProxyNode proxy) {
    // Lower score sorts first; equal scores with fewer failures also give -1, and equal scores
    // and failures give 0.
    return this.score < proxy.getScore()
            || (Math.abs(this.score - proxy.getScore()) == 0 && (this.failures < proxy.getFailures()))
        ? -1
        : this.score == proxy.getScore() && this.failures == proxy.getFailures() ? 0 : 1;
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
      res = compareScore(other);
    } else if (!this.isAlive()) {
      // A dead node sorts after an alive one; two dead nodes fall back to score comparison.
      res = other.isAlive() ? 1 : compareScore(other);
    }

    return res;
  }

  @Override
  public void setUdpStats(UdpStats stats) {

    // A null stats leaves udpTested and the previous values unchanged.
    if (null == stats) {
      return;
    }

    udpTested = true;

    udpAvgRtt = stats.getUdpAvgRtt();
    udpLoss = stats.getUdpLoss();
  }

  @Override
  public void setAlive(boolean alive) {
    this.aliveTested = true;
    this.alive = alive;
  }

  @Override
  public void setDelay(int delay) {
    // Setting a delay also marks the UDP result present, so hasResult turns true.
    this.udpTested = true;
    this.delay = delay;
  }

  @Override
  public float getScore() {
    return this.score;
  }

  @Override
  public void setIndex(int index) {
    this.index = index;
  }

  @Override
  public boolean hasResult() {
    return udpTested;
  }

  @Override
  public int getDelay() {
    return delay;
  }

  @Override
  public int getFailures() {
    return failures;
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
  public boolean isSelected() {
    return selected;
  }

  @Override
  public void setFailures(int failures) {
    this.failures = failures;
  }

  @Override
  public void setScore(float score) {
    this.score = score;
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
  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  @Override
  public boolean isReachable() {
    // delay starts at -1, so a node counts as unreachable until a positive delay is set; 0 is also
    // unreachable.
    return delay > 0;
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
