/*
 * Abstract Application base that, on every process start, initialises the VPN, app setup and
 * network layers. In the main process alone it adds activity lifecycle tracking, an AppConfig
 * activity listener and an EventBus subscription. It records whether the main activity has been
 * created. When the listener fires, it either shows a splash ad in place or launches the splash
 * activity over a black overlay. The overlay is added when the splash is launched from a
 * BaseTikActivity and removed in onActivityStopped, and bgViewActivities links those two paths.
 * Subclasses supply network options through configure.
 */
package com.melnovio.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogManager;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ContextUtils;
import com.melnovio.common.ad.AdManager;
import com.melnovio.core.base.BaseTikActivity;
import com.melnovio.core.view.BlackBgImageView;
import com.melnovio.network.AppConfig;
import com.melnovio.network.NetworkSdk;
import com.melnovio.vpn_manager.VpnManager;
import com.squareup.picasso.Picasso;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseApp extends FobApp {

    static {
        // Runs once when the class loads, before onCreate, so debug logging is already off when
        // any instance code logs.
        LogManager.setDebug(false);
    }

    /**
     * Only ever set to true, by the lifecycle callback or by jumpToMain, and never reset while the
     * process lives.
     */
    private boolean mainActivityCreated;
    /**
     * Activities that received a black overlay from addBackgroundView; the stop callback removes
     * overlays only from these.
     */
    private List<Activity> bgViewActivities = new LinkedList<>();
    /**
     * Assigned in onCreate; until then getInstance, getAppContext2 and isMainActivityCreated have
     * no instance to use.
     */
    public static BaseApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // VpnManager, AppSetup and NetworkSdk are set up in every process and told whether this is
        // the main one. configure must fill the bundle before it is passed to NetworkSdk.init.
        boolean mainProcess = isMainProcess();
        VpnManager.init(this, navigation.IntentFactory.getSplashActivityClass(), navigation.IntentFactory.getMainActivityClass(), mainProcess);
        setup.AppSetup.init(this, mainProcess);
        Bundle bundle = new Bundle();
        configure(bundle);
        NetworkSdk.init(this, mainProcess, bundle);

        // Lifecycle tracking, the splash listener, the EventBus subscription and Starter run only
        // in the main process. In other processes onAdJumpToMain is never delivered, and
        // mainActivityCreated is set only by jumpToMain.
        if (mainProcess) {
            setupLibraries();
            AppConfig.getInstance().setActivityListener(this::showSplashIfNeeded);
            // 初始化事件总线
            try {
                // A registration failure is printed and ignored, and onAdJumpToMain then receives
                // no events.
                EventBus.getDefault().register(this);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Starter's receiver registers when Starter is first used, so the VPN state events
            // are followed from the start.
            Starter.INSTANCE.getStateLiveData();
        }
    }

    /**
     * Subclasses put their network options into the bundle that onCreate passes to
     * NetworkSdk.init.
     */
    protected abstract void configure(Bundle bundle);

    /**
     * Called only in the main process. An override must call super to keep lifecycle tracking, on
     * which mainActivityCreated and overlay removal depend.
     */
    protected void setupLibraries() {
        // 监听多个页面的生命周期
        registerLifecycleCallbacks();
        Picasso.get().setLoggingEnabled(false);
    }

    /**
     * Opens the main activity only when ActivityStack holds none. It starts it from the current
     * context with FLAG_ACTIVITY_CLEAR_TOP, adding the isAdJump extra when the jump came from an
     * ad. The created flag is set right away instead of waiting for the lifecycle callback.
     */
    public void jumpToMain(boolean fromAdJump) {
        if (!ActivityStack.getInstance().containsActivity(navigation.IntentFactory.getMainActivityClass())) {
            Context ctx = ActivityStack.getInstance().getCurrentContext();
            LogUtils.i("jumpToMain not exist MainActivity top Context => " + ctx);
            Intent i = new Intent(ctx, navigation.IntentFactory.getMainActivityClass());
            if (fromAdJump) {
                i.putExtra("isAdJump", true);
            }
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(i);
            markMainActivityCreated();
        } else {
            LogUtils.i("jumpToMain exist MainActivity ignore");
        }
    }

    public static BaseApp getInstance() {
        return instance;
    }

    /**
     * Returns the same application instance, typed as Context.
     */
    public static Context getAppContext2() {
        return instance;
    }

    public static boolean isMainActivityCreated() {
        return getInstance().mainActivityCreated;
    }

    /**
     * onActivityCreated sets the flag when an activity's exact class is the main activity class,
     * and passes every activity to ContextUtils.configureActivity. onActivityStopped removes the
     * splash overlay, and the other callbacks do nothing.
     */
    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                if (!mainActivityCreated) {
                    if (activity.getClass() == navigation.IntentFactory.getMainActivityClass()) {
                        markMainActivityCreated();
                    }
                }
                ContextUtils.configureActivity(activity);

            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                removeBackgroundView(activity);
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {

            }
        });
    }

    /**
     * Runs for every stopped activity but acts only on tracked ones, which are those covered when
     * startSplashActivity launched the splash. It needs more than one decor child, removes the
     * BlackBgImageView it finds and stops tracking the activity.
     */
    private void removeBackgroundView(@NonNull Activity activity) {
        if (bgViewActivities == null) {
            return;
        }
        if (!bgViewActivities.contains(activity)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) activity.getWindow().getDecorView();
        int childCount = viewGroup.getChildCount();

        LogUtils.i("remove bg view size = " + childCount);
        if (childCount > 1) {
            for (int i = 0; i < childCount; i++) {
                View childView = viewGroup.getChildAt(i);
                if (childView instanceof BlackBgImageView) {
                    LogUtils.i("remove bg!!! ");
                    viewGroup.removeView(childView);
                    bgViewActivities.remove(activity);
                }
            }
        }
    }

    /**
     * The overlay goes on before the splash starts, so the old screen is covered during the
     * transition. overridePendingTransition must follow startActivity for the scale_in and
     * alpha_out animations to apply.
     */
    private void startSplashActivity(Activity activity) {
        addBackgroundView(activity);
        Intent splashIntent = new Intent(activity, navigation.IntentFactory.getSplashActivityClass());
        activity.startActivity(splashIntent);
        activity.overridePendingTransition(R.anim.scale_in, R.anim.alpha_out);
    }

    /**
     * Only BaseTikActivity instances get the overlay and are tracked; other activities launch the
     * splash without one.
     */
    private void addBackgroundView(@NonNull Activity activity) {
        if (activity instanceof BaseTikActivity) {
            LogUtils.i("add bg view");
            addBlackBackground(activity);
            bgViewActivities.add(activity);
        }
    }

    /**
     * Public helper that adds the overlay without tracking it, so the stop callback does not
     * remove an overlay added by a direct call.
     */
    public static void addBlackBackground(@NonNull Activity activity) {
        BlackBgImageView view = new BlackBgImageView(activity);
        // It fills the decor view. The view is added last, so it is drawn above the
        // existing decor content.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setBackgroundResource(R.drawable.alpha_black_bg);
        ViewGroup rootViewGroup = (ViewGroup) activity.getWindow().getDecorView();
        rootViewGroup.addView(view);
    }

    @Override
    protected void initBaseContext(Context base) {
        super.initBaseContext(ContextUtils.wrapContext(base));
    }

    /**
     * Delivered on the main thread by EventBus. The event's contents are ignored, and every
     * delivery requests an ad-triggered jump.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdJumpToMain(com.melnovio.common.ad.api.AdRequestTypes.Placeholder event) {
        jumpToMain(true);
    }

    /**
     * Listener given to AppConfig in onCreate. It does nothing unless the main activity is in the
     * stack and ads are enabled.
     */
    private void showSplashIfNeeded(Activity activity) {
        boolean mainActExist = ActivityStack.getInstance().containsActivity(navigation.IntentFactory.getMainActivityClass());
        if (!mainActExist) {
            return;
        }
        if (!AdManager.getInstance().isAdEnabled()) {
            return;
        }
        // When isBackOverTenSeconds is false, showSplashDefault is tried only if no ad screen is
        // showing. Otherwise the splash activity is launched.
        if (!AppConfig.getInstance().isBackOverTenSeconds()) {
            // 小于 10秒
            if (AdManager.getInstance().isAdActivityShowing()) {
                return;
            }
            // The result of the in-place splash attempt is only logged; nothing else is tried when
            // it returns false.
            boolean show = AdManager.getInstance().showSplashDefault(10);
            LogUtils.i("in 10s , show splash ad is  => " + show);
            return;
        }
        LogUtils.i("start splash to show ad");
        startSplashActivity(activity);
    }

    /**
     * One-way: sets the flag that isMainActivityCreated reports, with no way to clear it.
     */
    public void markMainActivityCreated() {
        mainActivityCreated = true;
    }

}
