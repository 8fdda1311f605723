/*
 * Drives one shared VPN connection attempt through a chain of asynchronous steps and publishes its
 * progress as a State through LiveData. connect first checks the login or refreshes the user, then
 * picks a region and loads the region list when needed. It may wait on a caller's latch and may
 * ask about an inactive server in a dialog before handing off to VpnManager. Each attempt owns a
 * fresh CancellationSignal, and every later step goes on only while that signal is still the
 * current one. Proxy events from EventBus move the state to CONNECTED or back to UNSET and drive a
 * per-attempt ConnectTracker that reports post-connect checks.
 */
package com.melnovio.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.CancellationSignal;
import android.text.TextUtils;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.PreferenceUtils;
import com.tordevio.core.util.ResUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.core.app.AppState;
import com.melnovio.core.dialog.DialogHelper;
import com.melnovio.network.LineManager;
import com.melnovio.network.LineSelector;
import com.melnovio.network.UserSession2;
import com.melnovio.network.available.LineChecker;
import com.melnovio.network.entity.line.CountryRegionLines;
import com.melnovio.network.entity.line.RegionList;
import com.melnovio.network.entity.user.UserInfo;
import com.melnovio.network.functions.Cancellable;
import com.melnovio.network.functions.CompositeDisposable;
import com.melnovio.network.functions.ResponseObserver;
import com.melnovio.network.functions.ResultConsumer;
import com.melnovio.report.TikReport;
import com.melnovio.vpn_manager.VpnManager;

import app.error.ErrorHelper;
import app.executor.ThreadHelper;
import app.proxy.ProxyModels;
import analytics.AnalyticsTracker;
import regions.SessionEvents;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Starter {

    /**
     * Single shared instance. Building it also builds eventReceiver, which registers on EventBus,
     * so events are delivered from the moment this class is initialised.
     */
    public static final Starter INSTANCE = new Starter();
    /**
     * Never locked on. It is passed to refreshUser and fetchCountries, and it is the tag
     * RequestCanceler hands to OkGo's cancelTag.
     */
    private static final Object LOCK = new Object();
    private final EventReceiver eventReceiver = new EventReceiver();
    /**
     * Read and written under this instance's monitor in setState, isState and canTransitionTo, and
     * the declaration order of State decides canTransitionTo.
     */
    private State state = State.UNSET;
    /**
     * Starts at UNSET. setState posts each change, so main-thread observers see it later and may
     * see only the last of several quick changes.
     */
    private final MutableLiveData<State> stateLiveData = new MutableLiveData<>(state);
    /**
     * The current attempt's signal. Replacing it cancels the previous one, which makes every
     * pending step of that attempt fail isCurrentSignal.
     */
    private CancellationSignal cancellationSignal;
    /**
     * Cancels the outstanding requests of the current attempt. It is replaced on each connect and
     * cancelled on errors, disconnects, connects and cancelConnect.
     */
    private Cancelable cancelable;
    /**
     * Tracker for the newest attempt. EventReceiver forwards connected, disconnected and error
     * events to it, and onConnectFailed clears it.
     */
    private ConnectTracker connectTracker;
    /**
     * Starts at -1, so the first attempt counts as 0.
     */
    private final AtomicInteger connectCount = new AtomicInteger(-1);

    /**
     * Once the tunnel is up, schedules a package upload after 5 seconds and a delayed availability
     * check. When the tunnel drops or errors, it tears both down through one CompositeDisposable.
     */
    private static class ConnectTracker {
        private final String sessionId;
        private CompositeDisposable disposables;
        private boolean connected;

        private ConnectTracker() {
            sessionId = UUID.randomUUID().toString();
        }

        /**
         * Cancels only a set that is not already cancelled, and swallows any failure so teardown
         * carries on.
         */
        private static void disposeSafely(Cancellable c) {
            if (c != null && !c.isCancelled()) {
                try {
                    c.cancel();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        private static void uploadPackage(CompositeDisposable disposables) {
            // Skips the upload when this set was disposed during the 5-second wait, which happens
            // after a disconnect, an error or a newer connection.
            if (disposables.isCancelled()) return;

            TikReport.getInstance().getPackageBuilder()
                    .startUploadPackage()
                    .build().send();
        }

        private void reportAfterConnect(String error, int result, long ttfb, String length) {
            // The report is still sent if the tunnel dropped before this ran, but the error is
            // prefixed with "[Obsolete]" to mark it stale.
            if (!connected) {
                System.err.println("maybe the vpn service disconnected");
                error = "[Obsolete]" + error;
            }
            TikReport.getInstance().getConnectBuilder().setAfterConnect(result, error, ttfb, length)
                    .build().send();
        }


        private void checkNetAfterConnected(int result, String error, long ttfb, String length) {
            LogUtils.i(String.format(Locale.US, "checkNetAfterConnected result = %d, msg  = %s , ttfb = %d, contextL = %s", result, error, ttfb, length));
            // Drops the result when the connect report builder is no longer in its connected
            // phase.
            if (!TikReport.getInstance().getConnectBuilder().isConnectOn()) {
                LogUtils.w("check net is too low to upload!!! user is reconnect a new line");
                return;
            }

            // Only a still-connected check with result 0 waits 100 ms. Everything else reports at
            // once on the calling thread.
            int delay = 0;
            if (connected) {
                if (result == 0) {
                    delay = 100;
                }
            }
            runAfterDelay(delay, () -> reportAfterConnect(error, result, ttfb, length));
        }

        private void replaceDisposables(CompositeDisposable disposables) {
            // Installs the new set before disposing the old one, so the old callbacks are
            // cancelled while the field already points at the new set.
            CompositeDisposable oldDisp = this.disposables;
            this.disposables = disposables;
            disposeSafely(oldDisp);
        }

        public synchronized void onConnected() {
            // Written on every call, before the duplicate guard, so a repeated connected event
            // still refreshes the stored connect time.
            PreferenceUtils.putLong("KEY_CONNECT_TIME", System.currentTimeMillis());
            if (connected) return;

            connected = true;
            LogUtils.i("onConnected ==> duration : " + TikReport.getInstance().getConnectBuilder().connectOn().duration);

            AppState.getInstance().setConnected(true);

            // A fresh set for each connection. Both the delayed upload and the availability check
            // are tied to it, so disposing it cancels whichever has not run yet.
            CompositeDisposable disposables = new CompositeDisposable();
            replaceDisposables(disposables);

            // uploadPackage checks the set when it runs, so this 5000 ms delay can only be cut
            // short by that check.
            ThreadHelper.executeDelayed(() -> uploadPackage(disposables), 5000L);
            LogUtils.i("checkNetAfterConnected and to sock5");
            LineChecker.getInstance().checkAvailableDelayed(disposables, ConnectTracker.this::checkNetAfterConnected);
        }

        /**
         * onDisconnected and onError behave the same: they act only on a connected tracker,
         * dispose its set and clear connected, which makes later reportAfterConnect calls mark
         * their error obsolete.
         */
        public synchronized void onDisconnected() {
            if (!connected) return;
            connected = false;
            disposeSafely(disposables);
        }

        public synchronized void onError() {
            if (!connected) return;
            connected = false;
            disposeSafely(disposables);
        }
    }

    /**
     * Receives proxy and session events on the main thread and applies them to the outer Starter's
     * state, signal, cancelable and tracker.
     */
    public class EventReceiver {
        public EventReceiver() {
            EventBus.getDefault().register(this);
        }

        private void reportError(String error) {
            TikReport.getInstance().getConnectBuilder()
                    .connectError()
                    .error(error)
                    .build()
                    .send();
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onProcess(ProxyModels.NameHolder nameHolder) {
            LogUtils.i("onProcess ==>  " + nameHolder.name);
            // Moves to CONNECTING only from UNSET, so a process event during PENDING, PREPARING or
            // a switch leaves the state unchanged.
            transitionState(State.UNSET, State.CONNECTING);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onError(ProxyModels.ErrorInfo errInfo) {
            // Renewing the signal first stops every step still queued for the failed attempt,
            // before the state is reset.
            renewCancellationSignal();
            cancelSafely(cancelable);
            setState(State.UNSET);
            LogUtils.i("onError ==> " + errInfo.detail);

            Throwable cause = errInfo.cause;
            String error;
            // Example: message Conn with detail timeout and no cause gives Conn=>timeout. With a
            // cause, the detail is left out and the described cause takes its place.
            if (cause == null) {
                error = errInfo.message + "=>" + errInfo.detail;
            } else {
                String errMsg = ErrorHelper.toErrorMessage(cause);
                error = errInfo.message + "=>" + ErrorHelper.describeError(errInfo.cause, errMsg);
            }
            reportError(error);

            AppState.getInstance().setConnected(false);
            // The toast uses only detail, so an error with an empty detail is reported but not
            // shown.
            if (!TextUtils.isEmpty(errInfo.detail)) {
                ToastUtils.show(errInfo.detail);
            }

            if (connectTracker != null) {
                connectTracker.onError();
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onDisconnected(ProxyModels.Flags flags) {
            renewCancellationSignal();
            cancelSafely(cancelable);
            // Unlike onError, nothing is reported here and AppState is not changed.
            setState(State.UNSET);

            if (connectTracker != null) {
                connectTracker.onDisconnected();
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onConnected(ProxyModels.EnabledFlag enabledFlag) {
            // The signal is kept, so the current attempt's signal stays valid after the tunnel
            // comes up, and only pending requests are cancelled.
            cancelSafely(cancelable);
            setState(State.CONNECTED);

            if (connectTracker != null) {
                connectTracker.onConnected();
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onLoginSuccess(SessionEvents.LoginEvent event) {
            LogUtils.i("onLoginSuccess");
            // Both login and logout stop all VPN services without changing state here.
            stopVpn();
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onLoginOut(SessionEvents.LogoutEvent data) {
            LogUtils.i("onLoginOut");
            stopVpn();
        }
    }

    private static void cancelSafely(Cancelable cancelable) {
        // Skips a canceler that is already cancelled, so repeated calls do nothing.
        if (cancelable != null && !cancelable.isCancelled()) {
            cancelable.cancel();
        }
    }

    private boolean isInProgress() {
        // CONNECTED and UNSET count as idle. Only the four intermediate states block switchServer
        // and changeLine and let cancelIfBusy cancel.
        return isState(State.PENDING)
                || isState(State.PREPARING)
                || isState(State.CONNECTING)
                || isState(State.SWITCHING);
    }

    private void connectIfCurrent(CancellationSignal signal, AtomicBoolean sentToConnect, ComponentActivity activity, AtomicBoolean isShowingServerDown, RegionList.Region region) {
        // The compare-and-set lets only the first of the direct call and a dialog button reach
        // VpnManager, and a stale signal blocks the call entirely.
        if (isCurrentSignal(signal) && sentToConnect.compareAndSet(false, true)) {
            // The last-but-one argument is true only when no server-down dialog was shown.
            VpnManager.getInstance().connectRegion(region, activity, !isShowingServerDown.get(), signal);
        }
    }

    /**
     * isShowingServerDown is set after the dialog call returns, so button callbacks that run
     * afterwards see true, while the direct path sees false.
     */
    private void checkRegionThenConnect(CancellationSignal signal, ComponentActivity activity, RegionList.Region region) {
        if (!isCurrentSignal(signal)) return;

        AtomicBoolean sentToConnect = new AtomicBoolean(false);
        AtomicBoolean isShowingServerDown = new AtomicBoolean(false);
        androidx.core.util.Consumer<RegionList.Region> callback = r -> connectIfCurrent(signal, sentToConnect, activity, isShowingServerDown, r);
        isShowingServerDown.set(showServerDownDialog(activity, region, callback));
        if (!isShowingServerDown.get()) {
            callback.accept(region);
        }
    }

    private static void runAfterLatch(CountDownLatch latch, Runnable postAction) {
        // Waits at most 4 seconds. On timeout or interruption the action still runs, always on the
        // main thread.
        awaitLatch(latch, 4L, TimeUnit.SECONDS);
        ThreadHelper.runOnMainThread(postAction);
    }

    private void onConnectFailed(CancellationSignal signal, Throwable error) throws Exception {
        // The tracker is dropped only for the current attempt, so a stale attempt's late error
        // leaves a newer attempt's tracker alone. State reset and ErrorInfo follow only for
        // the current signal, and the posted ErrorInfo reaches EventReceiver.onError, which
        // reports it, toasts it and resets state again.
        if (isCurrentSignal(signal)) clearConnectTracker();

        String err = ErrorHelper.toErrorMessage(error);
        if (isCurrentSignal(signal)) {
            setState(State.UNSET);
            EventBus.getDefault().post(new ProxyModels.ErrorInfo("Conn", err, error));
        }
    }

    /**
     * Reached once the user and the region list are ready. A cancelled attempt or a vanished
     * activity throws here, and createSubscriber routes that to onConnectFailed.
     */
    private void connectAfterLogin(CancellationSignal signal, WeakReference<ComponentActivity> activityRef, RegionList.Region region, LatchCondition latchCondition, Boolean b) throws Exception {
        throwIfCanceled(signal);
        ComponentActivity activity = requireActivity(activityRef);
        setState(State.CONNECTING);
        runWithLatch(signal, activity, region, latchCondition);
    }

    private void onUserInfo(CancellationSignal signal, WeakReference<ComponentActivity> activityRef, RegionList.Region region, ResultConsumer<Throwable> errorConsumer, LatchCondition latchCondition, UserInfo info) throws Exception {
        throwIfCanceled(signal);
        requireActivity(activityRef);

        TikReport.getInstance().getConnectBuilder().start();

        // Region fallback: the passed region, else the current one, else the auto region. The
        // result is fixed in finalRegion for the lambda.
        if (region == null) {
            region = LineManager.getInstance().getCurrentRegion();
            if (region == null) {
                region = LineManager.getInstance().getAutoRegion();
            }
        }
        RegionList.Region finalRegion = region;
        ensureCountriesThenConnect(signal, region, createSubscriber(errorConsumer,
                b -> connectAfterLogin(signal, activityRef, finalRegion, latchCondition, b)));
    }

    private void onCancelDialog(DialogInterface dialog) {
        // Backing out of the dialog cancels the whole attempt, but only while it is still in
        // progress.
        dialog.dismiss();
        cancelIfBusy();
    }

    private static void connectIfNotCanceled(CancellationSignal signal, AtomicBoolean sentToConnect, ComponentActivity activity, AtomicBoolean isShowingServerDown, RegionList.Region region) {
        // Same single-shot guard as connectIfCurrent, but it tests the signal's own cancel flag,
        // because the switching path uses a signal that is never stored as current.
        if (!signal.isCanceled() && sentToConnect.compareAndSet(false, true)) {
            VpnManager.getInstance().connectRegion(region, activity, !isShowingServerDown.get(), signal);
        }
    }

    private boolean showServerDownDialog(ComponentActivity activity, @Nullable RegionList.Region region, androidx.core.util.Consumer<RegionList.Region> callback) {
        // No dialog for a missing region, the auto region or a region LineSelector reports as
        // active. A false result tells the caller to connect directly.
        if (region == null || region.isAuto() || LineSelector.isRegionActive(region)) {
            return false;
        }

        // Yes switches the selection to auto and connects to whatever region is then current.
        DialogInterface.OnClickListener positiveClickListener = (dialog, which) -> {
            dialog.dismiss();
            LineManager.getInstance().selectRegion(LineManager.getInstance().getAutoRegion());
            callback.accept(LineManager.getInstance().getCurrentRegion());
        };

        DialogInterface.OnClickListener negativeClickListener = (dialog, which) -> {
            dialog.dismiss();
            callback.accept(region);
        };

        DialogInterface.OnCancelListener onCancelListener = this::onCancelDialog;

        try {
            String tipsFormatText = ResUtils.getString(R.string.server_down_tips_format, region.getName(), RegionList.Region.getAutoName());
            String positiveBtn = ResUtils.getString(R.string.action_yes_and_format, RegionList.Region.getAutoName());
            String negativeBtn = ResUtils.getString(R.string.action_no_and_format, region.getName());
            DialogHelper.showChoiceDialog(activity, tipsFormatText,
                    positiveBtn, positiveClickListener,
                    negativeBtn, negativeClickListener,
                    onCancelListener);
            // True only once the dialog has been shown. If building the strings or the dialog
            // throws, false is returned and the caller connects without asking.
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    private CancellationSignal renewCancellationSignal() {
        CancellationSignal oldSignal;
        CancellationSignal newSignal = new CancellationSignal();
        oldSignal = cancellationSignal;
        // Installs the new signal before cancelling the old one, so isCurrentSignal never treats
        // the cancelled signal as current.
        cancellationSignal = newSignal;
        if (oldSignal != null) {
            oldSignal.cancel();
        }
        return newSignal;
    }

    private ConnectTracker nextConnectAttempt() {
        // Wraps the counter before it can overflow
        if (connectCount.addAndGet(1) >= Integer.MAX_VALUE - 1) {
            // Example: the first call moves the count from -1 to 0, and an increment that reaches
            // Integer.MAX_VALUE - 1 is replaced by 0.
            connectCount.set(0);
        }
        return connectTracker = new ConnectTracker();
    }

    private void ensureCountriesThenConnect(CancellationSignal signal, RegionList.Region region, ResponseObserver<Boolean> subscriber) {
        // The list fetch is skipped when regions are already loaded or when the auto region was
        // chosen.
        if (LineManager.getInstance().hasRegions() || (region != null && region.isAuto())) {
            LogUtils.i("goToConnect");
            subscriber.onNext(true);
            return;
        }

        LineManager.getInstance().fetchCountries(new ResponseObserver<List<CountryRegionLines.Country>>() {
            @Override
            public void onNext(List<CountryRegionLines.Country> countries) {
                if (isCurrentSignal(signal)) {
                    TikReport.getInstance().getConnectBuilder().getLines();
                }
                // Goes on even for a stale signal, and the next step's throwIfCanceled stops it
                // there.
                subscriber.onNext(true);
            }

            @Override
            public void onError(Throwable e) {
                if (isCurrentSignal(signal)) {
                    String desc = ErrorHelper.describeError(e, "Fail to get servers");
                    TikReport.getInstance().getConnectBuilder().error("GetRegions=>" + desc);
                }
                subscriber.onError(e);
            }
        }, LOCK);
    }

    /**
     * Each failure case throws CancellationException, which createSubscriber turns into a call to
     * the attempt's error handler.
     */
    private <T extends Activity> T requireActivity(WeakReference<T> activityRef) {
        if (activityRef == null) {
            throw new CancellationException();
        }
        T activity = activityRef.get();
        if (activity == null) {
            throw new CancellationException();
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            throw new CancellationException();
        }
        return activity;
    }

    private static void runAfterDelay(int delay, Runnable runnable) {
        // A non-positive delay runs the task synchronously on the caller's thread.
        if (delay <= 0) {
            runnable.run();
        } else {
            ThreadHelper.postDelayed(runnable, delay);
        }
    }

    /**
     * Switching path: no login check, region fetch or latch. It connects straight to the current
     * region, possibly after the server-down dialog.
     */
    private void connectToCurrentRegion(ComponentActivity activity) {
        AtomicBoolean sentToConnect = new AtomicBoolean(false);
        AtomicBoolean isShowingServerDown = new AtomicBoolean(false);
        RegionList.Region region = LineManager.getInstance().getCurrentRegion();
        // A local signal that is not stored in cancellationSignal, so renewCancellationSignal and
        // cancelConnect do not cancel it.
        CancellationSignal signal = new CancellationSignal();

        androidx.core.util.Consumer<RegionList.Region> callback = r -> connectIfNotCanceled(signal, sentToConnect, activity, isShowingServerDown, r);
        isShowingServerDown.set(showServerDownDialog(activity, region, callback));
        if (!isShowingServerDown.get()) {
            callback.accept(region);
        }
    }

    private static void awaitLatch(CountDownLatch latch, long timeout, TimeUnit unit) {
        try {
            latch.await(timeout, unit);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private synchronized void setState(State state) {
        // Assignment and post happen under one lock, so concurrent callers post in the same order
        // they assign.
        this.state = state;
        stateLiveData.postValue(state);
    }

    private void transitionState(State from, State to) {
        if (state == from) {
            setState(to);
        }
    }

    private void runWithLatch(CancellationSignal signal, ComponentActivity activity, RegionList.Region selectedRegion, LatchCondition latchCondition) {
        final CountDownLatch latch = new CountDownLatch(1);
        final Runnable checkRegionThenConnect = () -> checkRegionThenConnect(signal, activity, selectedRegion);
        // When the caller's LatchCondition asks for a delay, the region step waits on a background
        // thread until the latch is counted down or 4 seconds pass. Otherwise the latch is
        // released and the step runs inline.
        if (latchCondition != null && latchCondition.shouldDelay(latch)) {
            ThreadHelper.execute(() -> runAfterLatch(latch, checkRegionThenConnect));
        } else {
            latch.countDown();
            checkRegionThenConnect.run();
        }
    }

    private static void ensureRegisteredThen(CancellationSignal signal, ResponseObserver<UserInfo> subscriber) {
        // A logged-in user goes on synchronously with the cached info. Otherwise the user is
        // refreshed and must be VIP, or the attempt fails with Request basic info fail.
        boolean hasLogin = UserSession2.getInstance().isLoggedIn();

        if (hasLogin) {
            LogUtils.i("click connect and has register, start connect");
            subscriber.onNext(UserSession2.getInstance().getUserInfo());
        } else {
            LogUtils.i("click connect and not register, call register first");
            UserSession2.getInstance().refreshUser(new ResponseObserver<UserInfo>() {
                @Override
                public void onNext(UserInfo info) {
                    if (!UserSession2.getInstance().isVip()) {
                        onError(new Exception("Request basic info fail"));
                    } else {
                        subscriber.onNext(info);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    subscriber.onError(e);
                }
            }, LOCK);
        }
    }

    /**
     * Bridges ResultConsumer callbacks to an observer. Any throwable from onNext, including
     * CancellationException, goes to the error handler, and a checked exception from that handler
     * is rethrown unchecked.
     */
    private static <T> ResponseObserver<T> createSubscriber(ResultConsumer<Throwable> errorHandler, ResultConsumer<T> observer) {
        return new ResponseObserver<T>() {
            @Override
            public void onError(Throwable e) {
                try {
                    errorHandler.accept(e);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public void onNext(T t) {
                try {
                    observer.accept(t);
                } catch (Throwable e) {
                    onError(e);
                }
            }
        };
    }

    private void throwIfCanceled(CancellationSignal signal) {
        if (isCanceled(signal)) {
            throw new CancellationException();
        }
    }

    private synchronized boolean canTransitionTo(State nextState) {
        // Given the enum order, this is true for every state except UNSET, and connect uses it to
        // return the existing signal instead of starting a second attempt.
        return state.isAtLeast(nextState);
    }

    private boolean isCanceled(CancellationSignal signal) {
        return !isCurrentSignal(signal);
    }

    private boolean isCurrentSignal(CancellationSignal signal) {
        // Current means the exact object last installed by renewCancellationSignal, not yet
        // cancelled.
        return signal == cancellationSignal && !signal.isCanceled();
    }

    private void clearConnectTracker() {
        connectTracker = null;
    }

    private interface Cancelable {
        boolean isCancelled();

        void cancel();
    }

    public void switchServer(ComponentActivity activity) {
        // Acts only while CONNECTED. When busy it shows a toast and returns, and in UNSET it does
        // nothing.
        if (isBusy()) {
            ToastUtils.showLong(activity, activity.getResources().getText(R.string.connect_tip));
            return;
        }

        if (isConnected()) {
            nextConnectAttempt();
            TikReport.getInstance().getConnectBuilder().start().changeMode();
            setState(State.SWITCHING);
            connectToCurrentRegion(activity);
        }
    }

    public boolean cancelIfBusy() {
        // Returns true only when an attempt in PENDING through SWITCHING was cancelled.
        if (isInProgress()) {
            cancelConnect();
            return true;
        }
        return false;
    }

    public void cancelConnect() {
        // Renewing the signal first makes every queued step of the running attempt stop at its
        // next check. VpnManager is then destroyed and the cancel is reported.
        renewCancellationSignal();
        cancelSafely(cancelable);
        setState(State.UNSET);

        VpnManager.getInstance().destroy();

        TikReport.getInstance().getConnectBuilder().connectCancel()
                .build().send();
    }

    public CancellationSignal connect(@NonNull ComponentActivity activity, @Nullable RegionList.Region selectedRegion, @Nullable LatchCondition latchCondition) {
        // Example: called while CONNECTING, it returns that attempt's signal and starts nothing
        // new.
        if (canTransitionTo(State.PENDING)) {
            return cancellationSignal;
        }

        nextConnectAttempt();
        setState(State.PENDING);

        AnalyticsTracker.getInstance().logEvent("connect_click");

        // Every callback of this attempt captures this signal, and the old cancelable is cancelled
        // before the new one replaces it.
        CancellationSignal signal = renewCancellationSignal();
        cancelSafely(cancelable);
        ResultConsumer<Throwable> errorHandler = e -> onConnectFailed(signal, e);
        final WeakReference<ComponentActivity> activityRef = new WeakReference<>(activity);

        setState(State.PREPARING);
        cancelable = new RequestCanceler(LOCK);
        ensureRegisteredThen(signal, createSubscriber(errorHandler,
                info -> onUserInfo(signal, activityRef, selectedRegion, errorHandler, latchCondition, info)));
        return signal;
    }

    public synchronized boolean isState(State state) {
        return this.state == state;
    }

    public boolean isBusy() {
        return isInProgress();
    }

    public void changeLine(ComponentActivity activity) {
        // Unlike switchServer, this does not require CONNECTED and gives no feedback when busy.
        if (isBusy()) {
            return;
        }

        nextConnectAttempt();
        TikReport.getInstance().getConnectBuilder().start().changeLine();
        setState(State.SWITCHING);
        connectToCurrentRegion(activity);
    }

    @Deprecated
    public boolean disconnect() {
        // Does not change state itself, and returns whatever stopAllServices reports.
        cancelSafely(cancelable);
        renewCancellationSignal();
        boolean isDisconnect = VpnManager.getInstance().stopAllServices();
        AnalyticsTracker.getInstance().logEvent("disconnect_click");
        return isDisconnect;
    }

    public LiveData<State> getStateLiveData() {
        return stateLiveData;
    }

    public boolean isConnected() {
        return isState(State.CONNECTED);
    }

    public int getConnectCount() {
        return connectCount.get();
    }

    public void stopVpn() {
        VpnManager.getInstance().stopAllServices();
    }

    /**
     * Declaration order matters, because isAtLeast compares ordinals and so CONNECTED ranks above
     * every in-progress state.
     */
    public enum State {
        UNSET,
        PENDING,
        PREPARING,
        CONNECTING,
        SWITCHING,
        CONNECTED;

        public boolean isAtLeast(@NonNull Starter.State state) {
            return compareTo(state) >= 0;
        }
    }

    /**
     * Cancels every OkGo request tagged with the given object and records that it did, so
     * cancelSafely skips it afterwards.
     */
    private static class RequestCanceler implements Cancelable {
        private final Object tag;
        private boolean cancelled = false;

        public RequestCanceler(Object tag) {
            this.tag = tag;
        }

        @Override
        public synchronized void cancel() {
            com.lzy.okgo.OkGo.getInstance().cancelTag(tag);
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Returning true makes the region step wait for this latch to be counted down, for at most 4
     * seconds.
     */
    public interface LatchCondition {
        boolean shouldDelay(CountDownLatch latch);
    }
}
