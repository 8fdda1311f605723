/*
 * Declares a comparable proxy node that carries probe results: loss rate, average RTT,
 * availability, liveness, rank, index, cache flag and UDP stats.
 */
package app.proxy;

/**
 * ProxyNode 接口表示代理节点，继承自Comparable接口，以支持节点之间的比较。
 */
public interface ProxyNode extends Comparable<ProxyNode> {

  float getLossRate();

  void setIndex(int index);

  /**
   * In ProxyNodeImpl this turns true once setAvailable or a non-null setUdpStats has run.
   */
  boolean hasResult();

  int getAvailable();

  void setUdpStats(UdpStats udpStats);

  void setAlive(boolean alive);

  int getAvgRttMs();

  /**
   * True once setAlive has run, whichever value it was given.
   */
  boolean hasAliveResult();

  boolean isCached();

  void setAvgRttMs(int avgRttMs);

  void setLossRate(float lossRate);

  void setAvailable(int available);

  int getRank();

  UdpStats getUdpStats();

  void setRank(int rank);

  void setCached(boolean cached);

  /**
   * In ProxyNodeImpl reachability comes only from available, while isAlive comes only from
   * setAlive.
   */
  boolean isReachable();

  boolean isAlive();

  int getIndex();

  /**
   * UdpStats接口表示UDP统计数据，包括UDP平均往返时间和UDP丢包率。
   */
  public interface UdpStats {

    long getUdpAvgRtt();

    long getUdpLoss();
  }
}
