/*
 * Shows the location list, searches it and returns the chosen location. onCreate loads regions
 * from LineManager; showRegions builds two lists, regions for search and rows for display with
 * headers, and search swaps the adapter between them. A click on a usable location selects it in
 * LineManager and finishes with RESULT_OK.
 */
package com.melnovio.svpn.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.tordevio.core.util.ToastUtils;
import com.melnovio.core.base.BaseTikActivity;
import com.melnovio.core.utils.CommonUtils;
import com.melnovio.network.LineManager;
import com.melnovio.network.entity.line.RegionList;
import com.melnovio.network.functions.ResponseObserver;
import com.melnovio.svpn.R;
import com.melnovio.svpn.adapter.RegionAdapter;

import app.error.ErrorHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Location list: the auto location and the free locations under one header, the VIP ones under
 * another, with a search over all of them. Picking a usable location selects it and returns.
 */
public class RegionListActivity extends BaseTikActivity {
    /**
     * Category passed to the adapter with every update.
     */
    private static final String CATEGORY = "normal";
    private final RegionAdapter adapter = new RegionAdapter();
    // the auto location followed by every location from the server, without headers
    private final List<RegionList.Region> regions = new ArrayList<>();
    /**
     * What the list shows with no search: optional headers, the auto location, free locations,
     * then VIP ones.
     */
    private final List<RegionList.Region> rows = new ArrayList<>();
    /**
     * Count of free locations, given to the adapter and used to decide whether headers appear.
     */
    private int freeSize;

    /**
     * The caller learns of a choice through requestCode and RESULT_OK.
     */
    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, RegionListActivity.class), requestCode);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region_list);
        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onRegionClicked(position));
        EditText search = findViewById(R.id.et_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change, including clearing the field, runs a new search.
                search(s.toString().trim());
            }
        });
        LineManager.getInstance().getRegions(new ResponseObserver<List<RegionList.Region>>() {
            @Override
            public void onNext(List<RegionList.Region> list) {
                // The result may arrive off the main thread, so the list is updated on it.
                runOnUiThread(() -> showRegions(list));
            }

            @Override
            public void onError(Throwable e) {
                runOnUiThread(() -> ToastUtils.show(ErrorHelper.toErrorMessage(e)));
            }
        });
    }

    /**
     * Example: two free and three VIP locations give rows of header, auto, f1, f2, header, v1, v2,
     * v3, and regions of auto, f1, f2, v1, v2, v3.
     */
    private void showRegions(List<RegionList.Region> list) {
        List<RegionList.Region> free = new ArrayList<>();
        List<RegionList.Region> vip = new ArrayList<>();
        for (RegionList.Region region : list) {
            (region.isFree() ? free : vip).add(region);
        }
        // With no free locations, rows is the auto location then the VIP ones, with no headers.
        freeSize = free.size();
        regions.clear();
        regions.add(LineManager.getInstance().getAutoRegion());
        regions.addAll(free);
        regions.addAll(vip);
        rows.clear();
        // headers sit at 0 and after the free group only when free locations exist
        if (freeSize > 0) {
            rows.add(new RegionList.Region(getString(R.string.free_locations)));
        }
        rows.add(LineManager.getInstance().getAutoRegion());
        rows.addAll(free);
        if (freeSize > 0) {
            rows.add(new RegionList.Region(getString(R.string.vip_locations)));
        }
        rows.addAll(vip);
        adapter.setData(rows, LineManager.getInstance().getCurrentRegion(), false, CATEGORY, freeSize);
    }

    private void search(String query) {
        if (TextUtils.isEmpty(query)) {
            // An empty query shows the full list with headers again.
            adapter.setData(rows, LineManager.getInstance().getCurrentRegion(), false, CATEGORY, freeSize);
            return;
        }
        // Pattern.quote makes the query match literally, so "." or "(" typed by the user are not
        // pattern syntax; the query is lowercased first.
        List<RegionList.Region> found = CommonUtils.filterRegions(Pattern.quote(query.toLowerCase()), regions);
        // A null result shows an empty list; true marks the adapter as showing search results.
        adapter.setData(found == null ? new ArrayList<>() : found, LineManager.getInstance().getCurrentRegion(), true, CATEGORY, freeSize);
    }

    private void onRegionClicked(int position) {
        // Headers are not locations, so a click on one does nothing.
        if (adapter.getItemViewType(position) == RegionAdapter.TYPE_HEADER) {
            return;
        }
        RegionList.Region region = adapter.getItem(position);
        // A location the user may not use shows a VIP hint and keeps the screen open.
        if (!LineManager.getInstance().canUseRegion(region)) {
            ToastUtils.show(R.string.vip_location_tips);
            return;
        }
        LineManager.getInstance().selectRegion(region);
        setResult(RESULT_OK);
        finish();
    }
}
