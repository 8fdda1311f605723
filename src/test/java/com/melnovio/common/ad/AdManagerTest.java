/*
 * Drives AdManager end to end under Robolectric. setUp starts the app, resets AdManager's instance
 * field and registers an Events sink that records every EventBus post. Each test edits the
 * backend's ad config through sources before startAds, then loads, shows and finishes ad screens
 * and checks the cached counts, posted events, report logs and analytics tags. idleUntil waits for
 * a condition while the main looper runs, and tearDown undoes the static state the tests touch.
 */
package com.melnovio.common.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.anythink.basead.ui.ATPortraitActivity;
import com.facebook.ads.AudienceNetworkActivity;
import com.google.android.gms.ads.AdActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melnovio.common.ad.api.AdRequestTypes;
import com.melnovio.core.base.BaseTikActivity;
import com.melnovio.network.BackendTestSupport;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PreferenceUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import app.proxy.LocalProxyManager;
import setup.AppSetup;
import com.melnovio.common.ad.activity.CustomAdActivity;
import standin.ads.AdMobScreen;
import standin.ads.PlaceholderAdActivity;

/**
 * The ads as the app starts them (setup.AppSetup after the network layer is up), with the ad config
 * from the backend stand-in and the ad network stand-ins answering loads and showing placeholders.
 */
public class AdManagerTest extends BackendTestSupport {

    /** Every event the ad code posts. */
    public static class Events {
        /**
         * Every object posted while registered, in post order; of filters the list by type.
         */
        final List<Object> posted = new ArrayList<>();

        /**
         * A subscription to Object receives every post, since EventBus matches subscribers along
         * the event's class hierarchy by default.
         */
        @Subscribe
        public void on(Object event) {
            posted.add(event);
        }

        <T> List<T> of(Class<T> type) {
            return posted.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
        }
    }

    /** A plain screen of the app, whose back key goes through the hook that AdManager attaches. */
    public static class Screen extends BaseTikActivity {
    }

    private final Events events = new Events();
    private Screen host;

    @Before
    public void setUp() throws Exception {
        startApp();
        set(AdManager.class, "instance", null);
        EventBus.getDefault().register(events);
        // host is the screen ad screens start from; adScreen reads the next intent it started.
        host = Robolectric.buildActivity(Screen.class).setup().get();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        // The proxy state and failNextShow are static, so they are reset for the next test.
        LocalProxyManager.setProxyRunning(false);
        AdMobScreen.failNextShow = false;
    }

    /** The app's setup step, then the main looper until the ad config is applied. */
    private AdManager startAds() throws Exception {
        // mainProcess is true, so AppSetup posts initAds; waiting for an AdKeyHolder post marks
        // the point where the ad config has been applied.
        AppSetup.init(RuntimeEnvironment.getApplication(), true);
        idleUntil(() -> !events.of(AdKeyHolder.class).isEmpty());
        return AdManager.getInstance();
    }

    /**
     * Returns the live ad_source array of the place inside the backend's data, so editing it
     * before startAds changes the config the ads receive; an unknown place fails the test.
     */
    private JsonArray sources(String place) {
        for (JsonElement e : server.data().getAsJsonObject("ads").getAsJsonArray("ad_list")) {
            if (place.equals(e.getAsJsonObject().get("ad_place").getAsString())) {
                return e.getAsJsonObject().getAsJsonArray("ad_source");
            }
        }
        throw new AssertionError(place);
    }

    /**
     * A minimal interstitial source; the tests vary unit, type, priority and ad_price.
     */
    private static JsonObject source(String unit, String type, int priority, long price) {
        JsonObject s = new JsonObject();
        s.addProperty("unit_id", unit);
        s.addProperty("type", type);
        s.addProperty("ad_type", "interstitial");
        s.addProperty("priority", priority);
        s.addProperty("ad_price", price);
        return s;
    }

    /** The ad screen that the last show asked for, brought up. */
    private <T extends Activity> T adScreen(Class<T> screen) {
        // Takes the intent host started last, checks that it opens the expected class, then builds
        // that screen with the same intent so the ad code finds its own extras.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Clicks the first child of the content frame, the ad view the screen shows.
     */
    private static void tap(Activity adScreen) {
        ((ViewGroup) adScreen.findViewById(android.R.id.content)).getChildAt(0).performClick();
    }

    /**
     * A report log holds a kv array of key and value objects; returns the value for key, or null
     * when it is absent.
     */
    private static String kv(JsonObject log, String key) {
        for (JsonElement e : log.getAsJsonArray("kv")) {
            if (key.equals(e.getAsJsonObject().get("key").getAsString())) return e.getAsJsonObject().get("value").getAsString();
        }
        return null;
    }

    /**
     * One entry per client_ad log, null where that log lacks the key; the tests look them up with
     * contains.
     */
    private List<String> adLogs(String key) {
        return server.reportLogs("client_ad").stream().map(l -> kv(l, key)).collect(Collectors.toList());
    }

    /**
     * The analytics event names, read back from what AnalyticsTracker logged under its own tag.
     */
    private static List<String> analytics() {
        return ShadowLog.getLogsForTag("AnalyticsTracker").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void splashShowsTheBestPricedLoadedAdOverTheMainScreenAndItsCloseIsPosted() throws Exception {
        // two sources of one priority load side by side; TopOn pays more than AdMob
        JsonArray splash = sources("splash");
        while (splash.size() > 0) splash.remove(0);
        splash.add(source("splash-admob", "admob", 1, 10));
        splash.add(source("splash-topon", "topon", 1, 30));

        AdManager ads = AdManager.getInstance();
        // Called before startAds, the show fails, and the test waits for a client_ad log whose
        // errorCode is 1002.
        assertFalse(ads.showSplashDefault(0));
        idleUntil(() -> adLogs("errorCode").contains("1002"));

        startAds();
        assertTrue(ads.showSplashInto(host, null));
        // Waiting for a count of 2 gets both sources loaded before the show, so it chooses between
        // two ready ads.
        idleUntil(() -> ads.getCachedAdCounts()[2] == 2);

        assertTrue(ads.showSplashDefault(3));
        // One Placeholder post comes with the show, and the TopOn screen, not the AdMob one, is
        // started.
        assertEquals(1, events.of(AdRequestTypes.Placeholder.class).size());
        Activity adScreen = adScreen(ATPortraitActivity.class);
        assertTrue(ads.isAdActivity(adScreen));
        // No close is posted while the ad screen lives; finishing it posts the TrackedRequest
        // naming the splash source.
        assertTrue(events.of(AdRequestTypes.TrackedRequest.class).isEmpty());
        adScreen.finish();
        AdRequestTypes.TrackedRequest closed = events.of(AdRequestTypes.TrackedRequest.class).get(0);
        assertEquals("splash-topon", closed.source.getUnit_id());
        assertTrue(closed.isSplash);
    }

    @Test
    public void clicksOfTheLastDayReachTheLimitThenTheServerIsToldAndAdsStop() throws Exception {
        // 25 * 3600_000 ms is 25 hours ago, just past a day, so these three stored clicks must not
        // count toward the limit.
        long dayAgo = System.currentTimeMillis() - 25 * 3600_000L;
        PreferenceUtils.put("ad_click_times", JsonUtils.toJson(Arrays.asList(dayAgo, dayAgo, dayAgo)));
        AdManager ads = startAds();
        ads.loadMainInto(host, null);
        idleUntil(() -> ads.getCachedAdCounts()[2] == 1);
        assertTrue(ads.showMainAdDefault());
        Activity adScreen = adScreen(AdActivity.class);

        // The limit is reached exactly at the fifth new tap and the report says clickTimes 5,
        // which shows the three day-old clicks are left out.
        for (int i = 0; i < 4; i++) tap(adScreen);
        assertFalse(ads.isOverClickLimit());
        assertTrue(server.adReports().isEmpty());
        tap(adScreen);
        assertTrue(ads.isOverClickLimit());
        idleUntil(() -> server.adReports().size() == 1 && !server.reportLogs("client_ad_user_exp").isEmpty());
        assertEquals("5", kv(server.reportLogs("client_ad_user_exp").get(0), "clickTimes"));
        adScreen.finish();

        // Once over the limit every entry point refuses: the splash load caches nothing and every
        // show returns false.
        ads.showSplashInto(host, null);
        ads.attachBackHome(host);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, ads.getCachedAdCounts()[2]);
        assertFalse(ads.showSplashDefault(0));
        assertFalse(ads.showMainAdDefault());
        assertFalse(ads.showBackHomeDefault());
        assertFalse(ads.showHomeBannerAd());
        assertFalse(ads.showResultAd(null));
    }

    @Test
    public void adsWhileConnectedFollowTheProxyStateAndTheAllowedFlag() throws Exception {
        AdManager ads = startAds();
        // With the flag off ads are still allowed while the proxy is down; only a running proxy
        // with the flag off blocks them, and then a main load caches nothing.
        ads.setAdsAllowed(false);
        assertTrue(ads.canShowAds());
        LocalProxyManager.onProxyStateChanged(null, true);
        assertFalse(ads.canShowAds());
        ads.loadMainInto(host, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, ads.getCachedAdCounts()[2]);

        // Turning the flag on allows ads again even while the proxy runs.
        ads.setAdsAllowed(true);
        assertTrue(ads.canShowAds());
        LocalProxyManager.onProxyStateChanged(null, false);
        ads.setAdsAllowed(false);
        assertTrue(ads.canShowAds());
        ads.loadMainInto(host, null);
        idleUntil(() -> ads.getCachedAdCounts()[2] == 1);
    }

    @Test
    public void mainBackHomeAndRewardedAdsShowAndAnEarnedRewardIsPosted() throws Exception {
        AdManager ads = startAds();
        ads.loadMainInto(host, null);
        ads.attachBackHome(host);
        ads.loadRewardAdInto(host, null);
        ads.preloadRewardAd();
        idleUntil(() -> ads.getCachedAdCounts()[2] == 2 && ads.hasRewardAdLoaded());

        assertTrue(ads.showMainAdDefault());
        adScreen(AdActivity.class).finish();
        ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();
        int views = decor.getChildCount();
        // The back key reaches the hook that attachBackHome set: the back-home ad starts and one
        // child, the cover over host, is added to the decor view until that ad screen finishes.
        assertTrue(host.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(views + 1, decor.getChildCount());
        adScreen(AdActivity.class).finish();
        assertEquals(views, decor.getChildCount());
        // Each finished interstitial screen posted one TrackedRequest.
        assertEquals(2, events.of(AdRequestTypes.TrackedRequest.class).size());

        assertTrue(ads.showRewardAd("home"));
        Activity adScreen = adScreen(AdActivity.class);
        // The reward is posted only when the ad screen finishes, as a RequestParams named
        // reward_ads_main carrying the AdMob RewardItem.
        assertTrue(events.of(AdRequestTypes.RequestParams.class).isEmpty());
        adScreen.finish();
        AdRequestTypes.RequestParams reward = events.of(AdRequestTypes.RequestParams.class).get(0);
        assertEquals("reward_ads_main", reward.name);
        assertFalse(reward.rewardId.isEmpty());
        assertTrue(reward.extra instanceof com.google.android.gms.ads.rewarded.RewardItem);
    }

    @Test
    public void eachLoadAndShowIsReportedAndLogged() throws Exception {
        AdManager ads = startAds();
        ads.loadMainInto(host, null);
        idleUntil(() -> adLogs("action").contains("loadSuccess"));
        assertTrue(analytics().containsAll(Arrays.asList("Ads_main_load", "Ads_main_load_success")));
        assertEquals("stub-main-interstitial", kv(server.reportLogs("client_ad").get(0), "unitId"));

        assertTrue(ads.showMainAdDefault());
        PlaceholderAdActivity adScreen = adScreen(AdActivity.class);
        // showSuccess is logged only after the tap, and the click tags name the AdMob adapter
        // class.
        tap(adScreen);
        idleUntil(() -> adLogs("action").contains("showSuccess"));
        assertTrue(analytics().containsAll(Arrays.asList("Ads_show_call", "Ads_show_call_success", "Ads_click-com.google.ads.mediation.admob.AdMobAdapter")));
        assertTrue(analytics().stream().anyMatch(m -> m.startsWith("Ads_click Bundle")));
        // the shown ad left main with nothing cached or loading: it is loaded again
        assertTrue(ads.preloadMainIfNeeded());
        idleUntil(() -> ads.getCachedAdCounts()[2] == 1);
    }

    @Test
    public void aFacebookMainSourceLoadsShowsOnItsScreenAndItsClickAndCloseAreReported() throws Exception {
        JsonArray main = sources("main");
        // Swaps the first main source for a Facebook one, whose unit then heads the client_ad
        // logs.
        main.remove(0);
        main.add(source("main-facebook", "facebook", 1, 10));
        AdManager ads = startAds();
        ads.loadMainInto(host, null);
        idleUntil(() -> adLogs("action").contains("loadSuccess"));
        assertEquals("main-facebook", kv(server.reportLogs("client_ad").get(0), "unitId"));

        assertTrue(ads.showMainAdDefault());
        Activity adScreen = adScreen(AudienceNetworkActivity.class);
        assertTrue(ads.isAdActivity(adScreen));
        // A tap posts the loader's ListenerRequest and stores one click time; the close is posted
        // only when the screen finishes.
        tap(adScreen);
        assertEquals("main-facebook", events.of(AdRequestTypes.ListenerRequest.class).get(0).source.getUnit_id());
        assertEquals(1, JsonUtils.fromJson((String) PreferenceUtils.get("ad_click_times", ""), Long[].class).length);
        assertTrue(events.of(AdRequestTypes.TrackedRequest.class).isEmpty());
        adScreen.finish();
        assertEquals("main-facebook", events.of(AdRequestTypes.TrackedRequest.class).get(0).source.getUnit_id());
        idleUntil(() -> adLogs("action").contains("showSuccess"));
    }

    /** The network fails the next show: that ad is dropped, a new load brings a fresh one, and it shows. */
    private void showFailsThenAFreshAdShows(BooleanSupplier loaded, Runnable load, Runnable show) throws Exception {
        load.run();
        idleUntil(loaded);
        // Set after the load, so only the next show fails; the ad must then read as not loaded at
        // once.
        AdMobScreen.failNextShow = true;
        show.run();
        assertFalse(loaded.getAsBoolean());
        // A second load must bring a new ad, and the show after it must open an AdMob screen.
        load.run();
        idleUntil(loaded);
        show.run();
        adScreen(AdActivity.class).finish();
    }

    @Test
    public void anAdMobAdThatFailsToShowIsDroppedAndTheNextLoadServesTheNextShow() throws Exception {
        sources("splash").remove(1); // the app-open source only
        // Adds a reward_Interstitial_main place with one AdMob source, for the fallback loader and
        // showRewardAdWithFallback.
        JsonObject rewardInter = new JsonObject();
        rewardInter.addProperty("ad_place", "reward_Interstitial_main");
        rewardInter.add("ad_source", new JsonArray());
        JsonObject source = source("stub-reward-interstitial", "admob", 1, 10);
        source.addProperty("ad_type", "reward_Interstitial");
        rewardInter.getAsJsonArray("ad_source").add(source);
        server.data().getAsJsonObject("ads").getAsJsonArray("ad_list").add(rewardInter);
        AdManager ads = startAds();

        // The same fail-then-fresh run for the main, rewarded, reward-interstitial fallback and
        // splash ads; the fallback is read at index 1 of the cached counts, main and splash at
        // index 2.
        showFailsThenAFreshAdShows(() -> ads.getCachedAdCounts()[2] == 1, () -> ads.loadMainInto(host, null), ads::showMainAdDefault);
        showFailsThenAFreshAdShows(ads::hasRewardAdLoaded, () -> {
            ads.loadRewardAdInto(host, null);
            ads.preloadRewardAd();
        }, () -> ads.showRewardAd("home"));
        showFailsThenAFreshAdShows(() -> ads.getCachedAdCounts()[1] == 1, () -> {
            ads.rewardInterstitialFallbackLoader.loadAd(host);
            ads.refreshInterstitialRequest();
        }, () -> ads.showRewardAdWithFallback("reward_Interstitial_main", "home"));
        showFailsThenAFreshAdShows(() -> ads.getCachedAdCounts()[2] == 1, () -> ads.showSplashInto(host, null), () -> ads.showSplashDefault(1));
    }

    @Test
    public void afterARoundThatLoadedNothingTheTimerStillStartsTheNextRound() throws Exception {
        // rounds: [a|b], then c, then d; a and b have no fill
        JsonArray main = sources("main");
        main.remove(0);
        main.add(source("main-a-nofill", "admob", 3, 10));
        main.add(source("main-b-nofill", "admob", 3, 10));
        main.add(source("main-c", "admob", 2, 10));
        main.add(source("main-d", "admob", 1, 10));
        AdManager ads = startAds();
        ads.loadMainInto(host, null);
        ads.setAdsAllowed(false);
        LocalProxyManager.onProxyStateChanged(null, true);
        shadowOf(android.os.Looper.getMainLooper()).idle(); // round 1 gets no fill, round 2 is refused while connected
        LocalProxyManager.onProxyStateChanged(null, false);
        // Once the proxy is down, six seconds of looper time let the timer start the next round,
        // which caches one ad.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, ads.getCachedAdCounts()[2]);
    }

    @Test
    public void theNativeAdScreenClosesWithTheAdsClose() {
        // A TrackedRequest with a null source and listener is enough: the screen finishes on the
        // event alone.
        Activity screen = Robolectric.buildActivity(CustomAdActivity.class, CustomAdActivity.newIntent(host, "main")).setup().get();
        EventBus.getDefault().post(new AdRequestTypes.TrackedRequest(null, false, null));
        assertTrue(screen.isFinishing());
    }
}
