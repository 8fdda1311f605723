/*
 * Keeps the server's catalog of countries, regions and lines, plus the user's chosen region, and
 * starts availability and ping tests on those lines. fetchRegions is the only method here that
 * sends a network request. On success it rebuilds the region list, the per-region line map and the
 * auto region's lines, then starts tests and can preload icons; getRegions, refreshRegions and
 * fetchCountries all go through it. The selected region is saved in preferences under the current
 * user id, and getCurrentRegion drops it when the user may no longer use it. Test results are held
 * by LineChecker, and this class only forwards to it.
 */
package com.melnovio.network;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.melnovio.network.ResultCallback;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PreferenceUtils;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.base.Request;
import com.melnovio.network.api.CommonParams;
import com.melnovio.network.api.ApiUrls;
import com.melnovio.network.api.error.HttpException;
import com.melnovio.network.available.LineChecker;
import com.melnovio.network.available.entity.LineResult;
import com.melnovio.network.available.entity.UdpingResult;
import com.melnovio.network.available.ping.PingBean;
import com.melnovio.network.available.ping.PingManager;
import com.melnovio.network.entity.line.CountryRegionLines;
import com.melnovio.network.entity.line.LineInfo;
import com.melnovio.network.entity.line.RegionList;
import com.melnovio.network.functions.ResponseObserver;
import com.squareup.picasso.Picasso;

import app.executor.ThreadHelper;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OpenCache;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class LineManager {

    private final String selectCategoryKey = "KEY_SELECT_CATEGORY";
    private final String vpnModeKey = "KEY_SELECT_VPN_MODE";
    public final String connectTimeKey="KEY_CONNECT_TIME";

    /**
     * The auto region's line list is cleared and refilled in place on each successful fetch, so it
     * holds the permitted lines of every region.
     */
    private RegionList.Region autoRegion;
    /**
     * Null means no explicit choice, so callers fall back to the auto region. It is read from
     * preferences in the constructor and written only by setSelectedRegion.
     */
    private RegionList.Region selectedRegion;

    private List<CountryRegionLines.Country> countries;
    /**
     * This CopyOnWriteArrayList is created once and then cleared and refilled in place. Because
     * getRegionList hands out this same object, callers holding it see later refills.
     */
    private List<RegionList.Region> regions;

    /**
     * Keyed by region id. It holds only permitted lines: every line for a trial user, otherwise
     * only free ones. fetchRegions rebuilds it on each success.
     */
    private ConcurrentHashMap<Integer, CopyOnWriteArrayList<LineInfo>> linesByRegion = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds of the last test start. A value of 0 makes testIfStale see a huge gap and
     * test right away.
     */
    private long lastTestTime = 0;

    /**
     * When nothing is loaded, this returns a new empty list, so adding to it changes no state;
     * otherwise it returns the live list.
     */
    public List<RegionList.Region> getRegionList() {
        return CollectionUtils.isEmpty(regions) ? new ArrayList<>() : regions;
    }

    public List<CountryRegionLines.Country> getCountries() {
        return CollectionUtils.isEmpty(countries) ? new ArrayList<>() : countries;
    }

    /**
     * The key is "history_region" plus the user id, so each user keeps a separate selection, and
     * id 0 is used when no user info is loaded yet. A parse failure is only logged and leaves
     * selectedRegion null.
     */
    private LineManager() {
        autoRegion = RegionList.Region.getAutoRegion();
        regions = new CopyOnWriteArrayList<>();
        try {
            String json = (String) PreferenceUtils.get("history_region"+UserSession2.getInstance().getUserId(), "");
            selectedRegion = JsonUtils.fromJson(json, RegionList.Region.class);
        } catch (Exception e) {
            LogUtils.e("get selectRegion error => " + e);
        }
    }

    private volatile static LineManager instance;

    /**
     * Double-checked locking on the volatile field, so the constructor and its preference read run
     * once.
     */
    public static LineManager getInstance() {
        if (instance == null) {
            synchronized (LineManager.class) {
                if (instance == null) {
                    instance = new LineManager();
                }
            }
        }
        return instance;
    }

    /**
     * Also tests the saved non-auto selection (showToast true), but skips icon preloading and
     * reports to no observer.
     */
    public void refreshRegions() {
        fetchRegions(true, false, null, null);
    }

    /**
     * The cached list is returned without a request when it is non-empty. On a fetch, the caller
     * receives getRegionList() rather than the countries, so an empty server reply yields an empty
     * list. This manager is used as the request tag.
     */
    public void getRegions(ResponseObserver<List<RegionList.Region>> callback) {
        List<RegionList.Region> regionList = getRegionList();
        if (!regionList.isEmpty()) {
            callback.onNext(regionList);
            return;
        }
        fetchCountries(new ResponseObserver<List<CountryRegionLines.Country>>() {
            @Override
            public void onNext(List<CountryRegionLines.Country> countries) {
                callback.onNext(getRegionList());
            }

            @Override
            public void onError(Throwable throwable) {
                callback.onError(throwable);
            }
        }, this);
    }


    public String getSelectedIcon() {
        if (selectedRegion != null) {
            return selectedRegion.getIcon();
        }
        return "";
    }


    public String getSelectedName() {
        if (selectedRegion != null) {
            return selectedRegion.getName();
        }
        // With no selection, the auto region's name is shown; the icon getter above returns "" in
        // the same case.
        return RegionList.Region.getAutoName();
    }

    public RegionList.Region getAutoRegion() {
        return autoRegion;
    }

    /**
     * Regions are matched by name and free flag, not by id, and region must not be null. The
     * current region can be the auto region.
     */
    public boolean isSameRegion(RegionList.Region region) {
        RegionList.Region cur = getCurrentRegion();
        return cur != null && cur.getName().equals(region.getName()) && cur.isFree() == region.isFree();
    }

    /**
     * Passing null stores "", so the next start loads no selection. The entry is written under
     * whichever user id is current at call time.
     */
    public void setSelectedRegion(RegionList.Region region) {
        this.selectedRegion = region;
        String json = region == null ? "" : JsonUtils.toJson(region);
        PreferenceUtils.put(FobApp.getAppContext(), "history_region"+UserSession2.getInstance().getUserId(), json);
    }

    /**
     * A saved region is kept only if it is auto, free, or the user is on trial. Otherwise the
     * saved choice is erased as a side effect. For example, a paid region chosen during a trial
     * that has since expired is cleared, and the auto region is returned.
     */
    public RegionList.Region getCurrentRegion() {
        if (selectedRegion != null
                && (selectedRegion.isAuto()
                || selectedRegion.isFree()
                || UserSession2.getInstance().isTrial())) {
            return selectedRegion;
        }
        setSelectedRegion(null);
        if (autoRegion != null) {
            return autoRegion;
        }
        return RegionList.Region.getAutoRegion();
    }

    /**
     * Unlike setSelectedRegion, this also posts RegionSelectedEvent on the default EventBus, after
     * the choice is saved.
     */
    public void selectRegion(RegionList.Region region) {
        setSelectedRegion(region);
        EventBus.getDefault().post(new RegionSelectedEvent(region));
    }

    /**
     * With REQUEST_FAILED_READ_CACHE, OkGo uses the network first and serves the cached response
     * if the request fails. The tag allows cancelling by tag. showToast only decides whether the
     * selected region's lines are tested too, and updateIcon turns on icon preloading.
     */
    public void fetchRegions(boolean showToast, boolean updateIcon, ResponseObserver<List<CountryRegionLines.Country>> observer, Object tag) {
        GetRequest<CountryRegionLines> request = OkGo.<CountryRegionLines>get(ApiUrls.secondaryApiUrl + "/line/category_country_region")
                .cacheMode(CacheMode.REQUEST_FAILED_READ_CACHE)
                .tag(tag);
        request.execute(new ResultCallback<CountryRegionLines>() {
            @Override
            public void onSuccess(com.lzy.okgo.model.Response<CountryRegionLines> response) {
                LogUtils.i("GetRegions success => " + response.isSuccessful());
                CountryRegionLines data = response.body();
                // An empty reply clears the selection and reports an empty list, but leaves the
                // previous regions, line map and auto lines untouched.
                if (data == null || !CollectionUtils.isNotEmpty(data.getCountries())) {
                    setSelectedRegion(null);
                    LogUtils.i("GetRegions empty");
                    if (observer != null) {
                        observer.onNext(new ArrayList<>());
                    }
                    return;
                }

                List<CountryRegionLines.Country> countries = data.getCountries();
                // All three collections are emptied before the rebuild, so regions or lines gone
                // from the reply do not survive.
                autoRegion.getLines().clear();
                LineManager.this.regions.clear();
                linesByRegion.clear();
                for (CountryRegionLines.Country c : countries) {
                    List<RegionList.Region> list = c.getRegions();
                    if (CollectionUtils.isNotEmpty(list)) {
                        addRegionLines(list);
                        LineManager.this.regions.addAll(list);
                    }
                }
                // Countries are assigned only after regions are rebuilt, so preloadIcons below
                // sees both.
                LineManager.this.countries = countries;
                // Tests start before the observer is told, so test results may already be arriving
                // when the observer runs.
                testRegionLines(showToast);
                if (updateIcon) {
                    preloadIcons();
                }
                if (observer != null) {
                    observer.onNext(data.getCountries());
                }
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<CountryRegionLines> response) {
                // The base callback's handling runs first; the observer then gets the failure as
                // an HttpException built from the response.
                super.onError(response);
                if (observer != null) {
                    observer.onError(HttpException.ofResponse(response));
                }
            }
        });
    }

    private <T> com.lzy.okgo.model.Response<T> createResponse(T body) {
        com.lzy.okgo.model.Response<T> response = new com.lzy.okgo.model.Response<>();
        response.setBody(body);
        return response;
    }

    /**
     * Regions without a name or without lines are skipped. Every line goes through applyCachedResult, but
     * only permitted lines are added. For example, a non-trial user and a region with 3 lines, 1
     * of them free, gives a 1-line entry and 1 line added to the auto region. A region id seen
     * twice appends to its existing entry. The auto region ends up as the union of permitted lines
     * across all regions.
     */
    private void addRegionLines(List<RegionList.Region> list) {
        List<LineInfo> lines = new ArrayList<>();

        for (RegionList.Region region : list) {
            if (TextUtils.isEmpty(region.getName()) || CollectionUtils.isEmpty(region.getLines())) {
                continue;
            }
            CopyOnWriteArrayList<LineInfo> lineItems = linesByRegion.get(region.getRegionId());
            // A new list enters the map only through the put after the inner loop.
            if (lineItems == null) {
                lineItems = new CopyOnWriteArrayList<>();
            }
            for (LineInfo line : region.getLines()) {
                if (UserSession2.getInstance().isTrial()) {
                    lines.add(line);
                    lineItems.add(line);
                } else if (line.isFree) {
                    lines.add(line);
                    lineItems.add(line);
                }
                applyCachedResult(line);
            }
            linesByRegion.put(region.getRegionId(), lineItems);
        }
        // The lines gathered from all regions in this call are appended to the auto region in one
        // step.
        autoRegion.getLines().addAll(lines);
    }

    /**
     * Only a non-auto selection is tested, and only when showToast is set. Its lines come from
     * linesByRegion, so a selected id missing from the map passes null to both testers. The auto
     * region's group is always tested and pinged, and lastTestTime is then stamped.
     */
    private void testRegionLines(boolean showToast) {
        if (showToast && selectedRegion != null && !selectedRegion.isAuto()) {
            LogUtils.i("test select region => name " + selectedRegion.getName());
            List<LineInfo> lineInfos = linesByRegion.get(selectedRegion.getRegionId());
            LineChecker.getInstance().startTestGroup(selectedRegion.getName(), lineInfos, null);
            PingManager.getInstance().startPingGroup(selectedRegion.getName(), lineInfos, null);
        }
        LineChecker.getInstance().startTestGroup(autoRegion.getName(), autoRegion.getLines(), null);
        PingManager.getInstance().startPingGroup(autoRegion.getName(), autoRegion.getLines(), null);
        lastTestTime = System.currentTimeMillis();
    }

    /**
     * Picasso's fetch loads each URL into its cache without showing it. Nothing is loaded unless
     * both countries and regions are non-empty.
     */
    private void preloadIcons() {
        if (!CollectionUtils.isNotEmpty(countries) || !CollectionUtils.isNotEmpty(regions)) {
            return;
        }
        for (CountryRegionLines.Country c : countries) {
            if (!TextUtils.isEmpty(c.getIconURL())) {
                Picasso.get().load(c.getIconURL()).fetch();
            }
        }
        for (RegionList.Region r : regions) {
            if (!TextUtils.isEmpty(r.getIcon())) {
                Picasso.get().load(r.getIcon()).fetch();
            }
        }
    }

    /**
     * The threshold is 30 * 60 * 1000 = 1,800,000 ms, or 30 minutes. For example, a gap of 20
     * minutes (1,200,000 ms) does nothing. Only LineChecker runs here, with no ping group.
     */
    public void testIfStale() {
        long gapTime = System.currentTimeMillis() - lastTestTime;
        LogUtils.i("testAvailable gapTime = " + gapTime);
        if (gapTime > 30 * 60 * 1000) {
            LineChecker.getInstance().startTestGroup(autoRegion.getName(), autoRegion.getLines(), null);
            lastTestTime = System.currentTimeMillis();
        }
    }

    /**
     * A connect attempt failed: the lines are tested again, whatever the last test time.
     */
    public void onConnectFailed() {
        // With lastTestTime at 0, the gap equals the current epoch time, which is far over the
        // threshold.
        lastTestTime = 0;
        testIfStale();
    }

    public void stopTests() {
        PingManager.getInstance().cancelAll();
        LineChecker.getInstance().stopAllDetectors();
    }

    /**
     * Takes lines straight from each region, without the free/trial filter applied to
     * linesByRegion and the auto region. A region that came without a line list adds none.
     */
    public List<LineInfo> getAllLines() {
        List<LineInfo> lines = new ArrayList<>();
        if (regions != null) {
            for (RegionList.Region region : regions) {
                if (region.lines != null) {
                    lines.addAll(region.lines);
                }
            }
        }
        return lines;
    }

    /**
     * A null from the cache is reported as a NullPointerException error. This runs on the caller's
     * thread.
     */
    private void emitLines(ResponseObserver<List<LineInfo>> emitter) {
        List<LineInfo> list = loadCachedLines();
        if (list == null) {
            emitter.onError(new NullPointerException());
        } else {
            emitter.onNext(list);
        }
    }

    /**
     * Builds a request to the fetchRegions URL with the auth header and common params, then hands
     * its raw OkHttp request to OpenCache.getFromCache with OkGo's client. Lines are flattened
     * with no free/trial filter. An empty body, an unparsable reply or any throwable yields null.
     */
    @Nullable
    public List<LineInfo> loadCachedLines() {
        try {
            Request request = OkGo.get(ApiUrls.secondaryApiUrl + "/line/category_country_region");
            request.headers("Authorization", UserSession2.getInstance().getToken());
            request.params(CommonParams.getParams());
            Response response = OpenCache.getFromCache(OkGo.getInstance().getOkHttpClient(), request.getRawCall().request());
            ResponseBody body;
            if (response != null && (body = response.body()) != null) {
                // The body is read as a string once, here.
                String json = body.string();
                if (TextUtils.isEmpty(json)) {
                    return null;
                }
                CountryRegionLines data = JsonUtils.fromJson(json, new TypeToken<CountryRegionLines>() {
                }.getType());
                if (data != null) {
                    return flattenLines(data);
                }
            }
        } catch (Throwable ignored) {

        }
        return null;
    }


    /**
     * Returns null when the data or its country list is null. Countries without regions and
     * regions without a line list are skipped.
     */
    @Nullable
    private List<LineInfo> flattenLines(CountryRegionLines lines) {
        if (lines == null) {
            return null;
        }
        List<CountryRegionLines.Country> countries = lines.getCountries();
        if (countries == null) {
            return null;
        }
        List<LineInfo> result = new ArrayList<>();
        for (CountryRegionLines.Country country : countries) {
            List<RegionList.Region> regions = country.getRegions();
            if (regions == null || regions.isEmpty()) {
                continue;
            }
            for (RegionList.Region region : regions) {
                if (region.getLines() != null) {
                    result.addAll(region.getLines());
                }
            }
        }
        return result;
    }

    public boolean hasRegions() {
        return !CollectionUtils.isEmpty(regions);
    }

    /**
     * Tests only the auto region and preloads no icons, but still rebuilds the whole catalog.
     */
    public void fetchCountries(ResponseObserver<List<CountryRegionLines.Country>> observer, Object tag) {
        fetchRegions(false, false, observer, tag);
    }

    /**
     * The callback is called on a ThreadHelper thread, not on the caller's thread.
     */
    public void loadLinesAsync(ResponseObserver<List<LineInfo>> callback) {
        ThreadHelper.execute(() -> emitLines(callback));
    }

    /**
     * Same rule that getCurrentRegion uses to keep a saved selection.
     */
    public boolean canUseRegion(RegionList.Region region) {
        return region.isAuto() || UserSession2.getInstance().isTrial() || region.isFree();
    }

    /**
     * Compared case-insensitively. The default "SS" makes both this and isSswMode false.
     */
    public boolean isGtsMode() {
        return "GTS".equalsIgnoreCase(getVpnMode());
    }


    public boolean isSswMode() {
        return "SSW".equalsIgnoreCase(getVpnMode());
    }

    /**
     * 设置连接模式
     *
     * @param vpnMode SS
     *                GTS
     */
    public void setVpnMode(String vpnMode) {
        // Stored per user by appending the user id to the key, so a user id change reads a
        // different mode.
        PreferenceUtils.put(vpnModeKey + UserSession2.getInstance().getUserId(), vpnMode);
    }

    public String getVpnMode() {
        return (String) PreferenceUtils.get(vpnModeKey + UserSession2.getInstance().getUserId(), "SS");
    }

    /**
     * Test results are owned by LineChecker; the setters and getters below only forward to it.
     */
    public void setAvailable(int lineId, int available) {
        LineChecker.getInstance().setAvailable(lineId, available);
    }

    public void setPingResult(int lineId, PingBean pingBean) {
        LineChecker.getInstance().setPingResult(lineId, pingBean);
    }

    public void setUdpingResult(int lineId, UdpingResult bean) {
        LineChecker.getInstance().setUdpingResult(lineId, bean);
    }


    public LineResult getLineResult(int lineId) {
        return LineChecker.getInstance().getLineResult(lineId);
    }

    public void onStart() {

    }


    public void onPingStep(int step) {
    }

    /**
     * Called for every fetched line during addRegionLines, including lines the free/trial filter
     * leaves out.
     */
    public void applyCachedResult(LineInfo lineInfo) {
        LineChecker.getInstance().applyResult(lineInfo);
    }

    public void clearResults() {
        LineChecker.getInstance().clearResults();
    }


    /**
     * Returns null for an unknown id. Otherwise it returns the live list stored in the map, which
     * the next fetch replaces.
     */
    public List<LineInfo> getLinesByRegion(int id) {
        return linesByRegion.get(id);
    }

    public interface LineCallback {
        void onSuccess(List<CountryRegionLines.Country> lineList);

        void onError(Throwable error, String msg, int status);
    }

    /**
     * Posted by selectRegion. The region may be null when the selection is cleared that way.
     */
    public static class RegionSelectedEvent {

        public final RegionList.Region region;

        public RegionSelectedEvent(RegionList.Region region) {
            this.region = region;
        }
    }
}
