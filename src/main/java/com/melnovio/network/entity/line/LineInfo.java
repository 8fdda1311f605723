/*
 * Describes one proxy line as read from JSON by Gson or from a Parcel, with its address, ports,
 * key, session and category tags. Every category check goes through isCheckCategory, which looks
 * for a case-insensitive match in the categorys array. Measured quality lives in a transient
 * ProxyNode that getQuality recreates on demand. compareTo and LineComparator order lines by that
 * quality, while equals and hashCode use only id.
 */
package com.melnovio.network.entity.line;

import android.os.Parcel;
import android.text.TextUtils;

import app.proxy.ProxyNode;
import app.proxy.ProxyNodeImpl;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import model.Copyable;

public class LineInfo implements Serializable, Copyable, Comparable<LineInfo> {

  /**
   * Tag values that isNormalLine, isGameLine and isMediaLine look for in categorys.
   */
  public static final String CATEGORY_NORMAL = "normal";
  public static final String CATEGORY_GAME = "game";
  public static final String CATEGORY_STREAM = "streaming";
  /**
   * Protocol labels; SSW, MPX, GTS, SS and TRONJAN spell the same strings as the LINE_MODE
   * constants in UserInfo.
   */
  public static final String SSW = "ssw";
  public static final String MPX = "ssw-mpx";
  public static final String GTS = "gts-all";
  public static final String SS = "ss-all";
  public static final String GTS_KCP = "gts-kcp";
  public static final String GTS_TCP = "gts-tcp";
  public static final String GTS_UDP = "gts-udp";
  public static final String TRONJAN = "trojan";

  public int id;
  /**
   * Transient, so neither Java serialization nor Gson carries it; an instance made without running
   * field initializers has null here, which getQuality covers.
   */
  private transient ProxyNode quality = new ProxyNodeImpl();
  /**
   * Gson reads this from either the protocol or the proto key and writes it as protocol.
   */
  @SerializedName(alternate = "proto", value = "protocol")
  public String proto;
  public String name;
  public String location;
  @SerializedName("iPAddr")
  public String ipaddr;
  public String domain;
  public int http_port;
  public LineKeyInfo key;
  public String session;
  /**
   * 用于快速判断是哪种类型线路，可扩展
   */
  public String category;
  public String https_host;
  public int https_port;
  public String[] categorys;
  public boolean isFree;
  public String sswURL;// 直接下发SSW的URL地址
  public int udpingPort;
  public int detectPort;

  /**
   * Starts ipaddr and session as empty strings instead of null; every other field keeps its
   * default.
   */
  public LineInfo(int id, String name) {
    this.id = id;
    this.name = name;
    this.ipaddr = "";
    this.session = "";
  }

  /**
   * Reads id, ipaddr, name and location in that order, so whatever wrote the parcel must have
   * written them in the same order.
   */
  public LineInfo(Parcel in) {
    this.id = in.readInt();
    this.ipaddr = in.readString();
    this.name = in.readString();
    this.location = in.readString();
  }

  private boolean isNotEmpty(String[] source) {
    return source != null && source.length > 0;
  }
  /**
   * Returns false when categorys is null or empty; otherwise each tag is compared ignoring case,
   * so GAME matches game. category must be non-null once categorys has entries, since it is the
   * receiver of equalsIgnoreCase.
   */
  private boolean isCheckCategory(String category){
    if (isNotEmpty(categorys)) {
      for (String itemCategory : categorys) {
        if (category.equalsIgnoreCase(itemCategory)) return true;
      }
    }
    return false;
  }

  /**
   * True when domain is neither null nor empty.
   */
  public boolean supportWs() {
    return !TextUtils.isEmpty(domain);
  }

  public boolean isGameLine() {
    return isCheckCategory(CATEGORY_GAME);
  }

  public boolean isNormalLine() {
    return isCheckCategory(CATEGORY_NORMAL);
  }

  public boolean isMediaLine() {
    return isCheckCategory(CATEGORY_STREAM);
  }


  public boolean hasCategory(String needCategory){
    return isCheckCategory(needCategory);
  }
  /**
   * Identity is the id alone; name, address and quality are ignored.
   */
  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof LineInfo)) return false;
    LineInfo lineInfo = (LineInfo) o;
    return id == lineInfo.id;
  }

  @Override public int hashCode() {
    return Objects.hash(id);
  }
  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public String getIpaddr() {
    return ipaddr;
  }

  public void setIpaddr(String ipaddr) {
    this.ipaddr = ipaddr;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getHttps_host() {
    return https_host;
  }

  public void setHttps_host(String https_host) {
    this.https_host = https_host;
  }

  public int getHttps_port() {
    return https_port;
  }

  public void setHttps_port(int https_port) {
    this.https_port = https_port;
  }
  /**
   * Creates the ProxyNode lazily so callers get a non-null value even after deserialization left
   * the transient field null.
   */
  public ProxyNode getQuality() {
    if (quality == null) quality = new ProxyNodeImpl();
    return quality;
  }
  @Override public String toString() {
    return "LineInfo{" +
        "id=" + id +
        ", hasTestCache=" + getQuality().isCached() +
        ", isWs ='" + supportWs() + '\'' +
        ", ipaddr='" + ipaddr + '\'' +
        ", name='" + name + '\'' +
        ", lost=" + getQuality().getLossRate() +
        ", avgRttMs=" + getQuality().getAvgRttMs() +
        ", available=" + getQuality().getAvailable() +
        ", pingSuccess=" + getQuality().isAlive() +
        '}';
  }

  /**
   * Delegates entirely to the ProxyNode ordering; have must be non-null.
   */
  @Override public int compareTo(LineInfo have) {
    return getQuality().compareTo(have.getQuality());
  }

  /**
   * Nulls go after every line, for example compare(null, line) is 1, and two non-null lines fall
   * back to compareTo.
   */
  public static class LineComparator implements Comparator<LineInfo> {

    private final int lessValue = -1;
    private final int greaterValue = 1;

    @Override
    public int compare(LineInfo lineInfo, LineInfo received) {

      if (lineInfo == null && received == null) {
        return 0;
      } else if (lineInfo == null) {
        return 1;
      } else if (received == null) {
        return  -1;
      }
      return lineInfo.compareTo(received);
    }
  }
}
