/*
 * Supplies rows for a list of regions: each position maps directly to one entry of the list given
 * to setData, drawn either as a section header or as a selectable region item. setData replaces
 * the list, selected region, search flag, category and free-region count together, then triggers a
 * redraw. getView asks getItemViewType whether a position is a header, then picks an item's
 * background and divider through isAutoRegion, isTopPosition and isBottomPosition, which derive
 * group edges only from freeSize, isSearch and whether the category is "normal".
 */
package com.melnovio.svpn.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordevio.core.log.LogUtils;
import com.melnovio.core.utils.ImageLoadUtils;
import com.melnovio.network.entity.line.RegionList;
import com.melnovio.svpn.R;

import java.util.List;

public class RegionAdapter extends BaseAdapter {

  public final static int TYPE_HEADER = 0;
  public final static int TYPE_ITEM = 1;

  private RegionList.Region selectedRegion;
  private List<RegionList.Region> regions = null;
  private boolean isSearch;
  private String category;
  private int freeSize;

  public RegionAdapter() {
  }

  @Override
  public RegionList.Region getItem(int position) {
    if (regions == null || regions.size() <= 0) {
      return null;
    } else {
      return regions.get(position);
    }
  }

  /**
   * Example: freeSize 3, normal category, 10 rows: true for 4 (3 + 1), the last item before the
   * header at 5, and for 9, the last row; in other categories the first group ends at 3.
   */
  boolean isBottomPosition(int pos) {
    // return true when the position is the last one in the list
    // or, when free regions exist, when it is the position right after the free regions
    int bottomNormalOffset = isNormalCategory() ? 1 : 0;
    return pos == getCount() - 1 || (hasFreeRegions() && pos == freeSize + bottomNormalOffset);
  }

  /**
   * Whether the item at this position is the first item of a group.
   */
  boolean isTopPosition(int pos) {
    // return true when pos is 0
    // return true when pos is 1 or the first item after the free regions, if free regions exist and it is not a search result
    int normalCategoryOffset = isNormalCategory() ? 3 : 2;

    // Example: freeSize 3, not searching: the normal category gives tops at 1 and 6, the first
    // items after the headers at 0 and 5; other categories give 1 and 5, after headers at 0 and 4.
    // Position 0 always counts.
    return (isSearch && pos == 0) || (!isSearch && hasFreeRegions() && (pos == normalCategoryOffset + freeSize || pos == 1)) || pos == 0;
  }

  /**
   * selectedRegion must not be null, since its name is read for the log line.
   */
  public void setData(List<RegionList.Region> regions, RegionList.Region selectedRegion, boolean isSearch, String category, int freeSize) {
    this.regions = regions;
    this.selectedRegion = selectedRegion;
    this.isSearch = isSearch;
    this.category = category;
    this.freeSize = freeSize;
    LogUtils.i("setData regionSelect => " + selectedRegion.name + " | isSearch = " + isSearch + " | category = " + category + " | freeSize =" + freeSize);
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    if (regions == null || regions.size() <= 0) {
      return 0;
    } else {
      return regions.size();
    }
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @SuppressLint({"DefaultLocale", "SetTextI18n"})
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    parent.getContext();
    ViewHolder holder;
    HeaderViewHolder headerViewHolder = null;
    // The view type has to be known before reuse so the recycled row's tag can be cast to the
    // matching holder.
    int type = getItemViewType(position);
    RegionList.Region region = regions.get(position);
    if (convertView == null) {
      if (type != TYPE_HEADER) {
        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_server, null);
        holder = new ViewHolder(convertView);
        convertView.setTag(holder);
      } else {
        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_server_header, null);
        headerViewHolder = new HeaderViewHolder(convertView);
        holder = null;
        convertView.setTag(headerViewHolder);
      }
    } else {
      if (type != TYPE_HEADER) {
        holder = (ViewHolder) convertView.getTag();
      } else {
        headerViewHolder = (HeaderViewHolder) convertView.getTag();
        holder = null;
      }
    }

    if (type == TYPE_HEADER) {
      headerViewHolder.name.setText(region.name);
    } else {
      // Check order matters: a row treated as auto, such as the only row in the list, gets the
      // region_item_10_corner background and no divider even if it is also a top or bottom
      // position.
      if (isAutoRegion(region)) {
        holder.root.setBackgroundResource(R.drawable.region_item_10_corner);
        holder.line.setVisibility(View.GONE);
      } else if (isTopPosition(position)) {
        holder.root.setBackgroundResource(R.drawable.region_item_corner_top);
        holder.line.setVisibility(View.VISIBLE);
      } else if (isBottomPosition(position)) {
        holder.root.setBackgroundResource(R.drawable.region_item_corner_bottom);
        holder.line.setVisibility(View.GONE);
      } else {
        holder.root.setBackgroundResource(R.drawable.region_item_0_corner);
        holder.line.setVisibility(View.VISIBLE);
      }
      holder.name.setText(region.name);

      ImageLoadUtils.loadDefaultImage(holder.logo, region.icon);
      if (region.isFree) {
        holder.ivFree.setVisibility(View.VISIBLE);
        holder.iconVip.setVisibility(View.GONE);
      } else {
        holder.ivFree.setVisibility(View.GONE);
        holder.iconVip.setVisibility(View.VISIBLE);
      }
      holder.delay.setText("");
      // The checkmark appears on the row whose region equals the selected one by Region.equals.
      holder.check.setVisibility(region.equals(selectedRegion) ? View.VISIBLE : View.GONE);
    }
    return convertView;
  }

  @Override
  public int getItemViewType(int position) {
    // headers only exist when there are free regions and it is not a search result:
    // one at position 0 and one right after the free regions
    if (freeSize > 0 && !isSearch && (position == 0 || position == freeSize + ((isNormalCategory()) ? 2 : 1))) {
      // Example: freeSize 3 gives headers at 0 and 5 in the normal category and at 0 and 4
      // otherwise.
      return TYPE_HEADER;
    } else {
      return TYPE_ITEM;
    }
  }

  @Override
  public int getViewTypeCount() {
    // Two types, matching TYPE_HEADER and TYPE_ITEM, so the list only hands getView a recycled
    // view of the same type as the position.
    return 2;
  }

  boolean hasFreeRegions() {
    return freeSize > 0;
  }

  boolean isAutoRegion(RegionList.Region region) {
    // A lone row is always treated as auto; otherwise only a region reporting isAuto, outside
    // search and with no free regions.
    return getCount() == 1 || (!isSearch && region.isAuto() && freeSize == 0);
  }

  boolean isNormalCategory() {
    return "normal".equalsIgnoreCase(category);
  }

  static class ViewHolder {
    @BindView(R.id.check)
    ImageView check;
    @BindView(R.id.logo)
    ImageView logo;
    @BindView(R.id.name)
    TextView name;
    @BindView(R.id.icon_vip)
    ImageView iconVip;
    @BindView(R.id.delay)
    TextView delay;
    @BindView(R.id.root)
    View root;
    @BindView(R.id.iv_free)
    ImageView ivFree;
    @BindView(R.id.line)
    View line;

    ViewHolder(View view) {
      ButterKnife.bind(this, view);
    }
  }

  static class HeaderViewHolder {
    @BindView(R.id.name)
    TextView name;

    HeaderViewHolder(View view) {
      ButterKnife.bind(this, view);
    }
  }
}
