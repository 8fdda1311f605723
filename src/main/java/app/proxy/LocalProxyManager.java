/*
 * Holds process-wide static state: sets of collected IP addresses and hostnames, a proxy-running
 * flag, and preference-backed host and port settings. addHost routes a string to one set or the
 * other by pattern match. Adding IP addresses posts a LocalAddressChangedEvent on the default
 * EventBus; adding hostnames posts nothing. No method here removes entries.
 */
package app.proxy;

import android.text.TextUtils;
import android.util.Patterns;

import com.melnovio.data.preference.PreferenceProvider2;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 本地代理管理器
 */
public class LocalProxyManager {
  private static final Set<String> knownIps = new HashSet<>();
  /** IP地址集合 */
  private static final Set<String> ipAddresses = new HashSet<>();
  /** 主机名集合 */
  private static final Set<String> hostnames = new HashSet<>();

  /** 代理是否运行中 */
  private static boolean proxyRunning;

  /**
   * 获取本地代理主机地址
   * 优先返回设置中存储的地址，没有则返回默认的127.0.0.1
   */
  public static String getLocalProxyHost() {
    // The empty default makes a missing key and a stored empty string both fall back to loopback.
    final String localProxy = PreferenceProvider2.getInstance().getString("local_proxy", "");
    return TextUtils.isEmpty(localProxy) ? "127.0.0.1" : localProxy;
  }

  /**
   * 添加主机地址
   * 根据地址格式决定添加IP还是主机名
   */
  public static void addHost(final String host) {
    if (TextUtils.isEmpty(host)) return;
    // Patterns.IP_ADDRESS matches IPv4 dotted form, so IPv6 literals land in the hostname set.
    if (Patterns.IP_ADDRESS.matcher(host).matches()) {
      addIpAddress(host);
    } else {
      addHostnames(host);
    }
  }

  /**
   * 添加多个主机名
   */
  public static void addHostnames(final String... hostname) {
    // A null or empty array returns early, and null or empty entries are skipped. The set absorbs
    // duplicates.
    if (hostname == null || hostname.length <= 0) return;
    for (final String s : hostname) {
      if (TextUtils.isEmpty(s)) continue;
      hostnames.add(s);
    }
  }

  /**
   * 添加IP地址
   * 添加后发送本地地址变更事件
   */
  public static void addIpAddress(final String ipAddress) {
    // The event is posted whether or not the set changed, because the add result is not checked.
    ipAddresses.add(ipAddress);
    org.greenrobot.eventbus.EventBus.getDefault().post(new ProxyModels.LocalAddressChangedEvent());
  }

  /**
   * 添加IP地址列表
   * 添加后发送本地地址变更事件
   */
  public static void addIpAddresses(final List<InetAddress> addresses) {
    // A null list throws before any event is posted. An empty list still posts one event.
    for (final InetAddress address : addresses) {
      ipAddresses.add(address.getHostAddress());
    }
    org.greenrobot.eventbus.EventBus.getDefault().post(new ProxyModels.LocalAddressChangedEvent());
  }

  /**
   * 处理代理状态变化
   */
  public static void onProxyStateChanged(VpnController vpnController, boolean success) {
    if (success) {
      proxyRunning = true;
    } else {
      proxyRunning = false;
    }
  }

  /**
   * Returns the live set, not a copy, so changes by callers alter the shared state.
   */
  public static Set<String> getHostnames() {
    return hostnames;
  }

  /**
   * Also returns the live set.
   */
  public static Set<String> getIpAddresses() {
    return ipAddresses;
  }

  /**
   * 获取本地代理端口
   * 默认1080，如果设置中有值则使用设置值
   */
  public static int getLocalPort() {
    // A stored 0 or negative port becomes 1080, while a stored 8080 is returned as is.
    final int port = PreferenceProvider2.getInstance().getInt("local_port", 1080);
    return port > 0 ? port : 1080;
  }

  public static boolean isProxyRunning() {
    return proxyRunning;
  }

  /**
   * 设置本地代理端口
   */
  public static void setLocalPort(int port) {
    // No range check is done; a stored 0 later reads back as 1080 through getLocalPort.
    PreferenceProvider2.getInstance().putInt("local_port", port);
  }

  /**
   * Has the same effect as onProxyStateChanged with this value.
   */
  public static void setProxyRunning(boolean v) {
    proxyRunning = v;
  }
}
