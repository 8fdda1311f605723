/*
 * Holds a region list response: flat regions plus regions grouped by category, each region
 * carrying its lines. Region identity, hashing and ordering all use regionId. The auto region
 * built by getAutoRegion has id -1 and code Auto, so it sorts after any region with a non-negative
 * id.
 */
package com.melnovio.network.entity.line;

import androidx.annotation.Nullable;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ResUtils;
import com.google.gson.annotations.SerializedName;
import com.melnovio.network.api.base.BaseResponse;
import com.melnovio.network.base.R;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import model.Copyable;

public class RegionList extends BaseResponse {

  public List<RegionCategory> categoryLines;
  public List<Region> regionLines;

  public static class Region implements Copyable, Serializable, Comparable<Region>,
                                     Cloneable {

    /**
     * isAuto tests code rather than this id, so a server region with id -1 is still not auto.
     */
    private static final int REGION_ID_AUTO = -1;
    private static final String CODE_AUTO = "Auto";
    /**
     * JSON keys region, iconUrl and free map to name, icon and isFree.
     */
    @SerializedName("region")
    public String name;
    public String code;
    public int regionId;
    @SerializedName("iconUrl")
    public String icon;
    @SerializedName("free")
    public boolean isFree;
    /**
     * Copy-on-write, so lines can be iterated while another thread adds or removes entries; each
     * iteration sees a snapshot.
     */
    public CopyOnWriteArrayList<LineInfo> lines = new CopyOnWriteArrayList<>();
    public boolean isLast;

    public Region() {
    }

    public Region(String name) {
      this.name = name;
    }

    public static Region getAutoRegion() {
      Region region = new Region();
      region.code = CODE_AUTO;
      region.name = getAutoName();
      region.regionId = REGION_ID_AUTO;
      region.isFree = true;
      return region;
    }

    /**
     * Reads a string resource, so app resources must be available when this is called.
     */
    public static String getAutoName() {
      return ResUtils.getString(R.string.name_smart_location);
    }

    /**
     * Exact, case-sensitive match on SSW.
     */
    public static boolean isWs(String lineTypeLabel) {
      return "SSW".equals(lineTypeLabel);
    }

    public CopyOnWriteArrayList<LineInfo> getLines() {
      return lines;
    }

    public boolean isAuto() {
      return CODE_AUTO.equals(code);
    }

    public String getName() {
      return name;
    }

    public String getIcon() {
      return icon;
    }

    public int getRegionId() {
      return regionId;
    }

    public boolean isFree() {
      return isFree;
    }

    /**
     * A higher regionId sorts first, equal ids compare equal, and any region sorts before null.
     */
    @Override public int compareTo(Region region) {
      // Example: comparing id 3 with id 5 returns 1, so a sort places 5 before 3.
      if (region == null || regionId > region.regionId) {
        return -1;
      }
      return regionId == region.regionId ? 0 : 1;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
      // A null or non-Region argument gives false; otherwise only regionId is compared, matching
      // hashCode.
      if (!(obj instanceof Region)) return false;

      Region region = (Region) obj;
      return regionId == region.regionId;
    }

    @Override
    public int hashCode() {
      return regionId;
    }

    @Override public String toString() {
      return "Region{" +
          "name='" + name + '\'' +
          ", regionId='" + regionId + '\'' +
          ", isFree=" + isFree +
          '}';
    }

    @Override
    public Region clone() {
      Region clone = null;
      try {
        clone = (Region) super.clone();
      } catch (CloneNotSupportedException e) {
        LogUtils.w("CloneNotSupportedException => " + e);
      }
      return clone;
    }
  }

  public static class RegionCategory implements Copyable {
    public String category;
    public int categoryID;
    public List<Region> regions;
  }
}
