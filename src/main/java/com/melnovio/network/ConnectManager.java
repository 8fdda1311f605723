package com.melnovio.network;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.melnovio.network.api.error.HttpException;
import com.melnovio.network.entity.ConnectInfo;
import com.melnovio.network.entity.MultiConnectInfo;
import com.melnovio.network.entity.line.RegionList;
import com.melnovio.network.functions.ResponseObserver;

import connect.ConnectResult;

/**
 * Gets the connect config of a region for VpnManager: several lines (connectmultiple) when the
 * Clash service is there or the user is in the always-multiple experiment, else one line through
 * ConnectManager2.connectRegion. The requests carry one tag, so cancelRequests stops them all.
 */
public class ConnectManager {
    private static final Object TAG = ConnectManager.class;

    public static Trace newTrace() {
        return new Trace();
    }

    public static void connect(RegionList.Region region, boolean hasClashService, Trace trace, ResponseObserver<ConnectResult> observer) {
        if (hasClashService || UserSession2.getInstance().getUserInfo().experiment_always_conn_multi) {
            trace.add("multiple:" + region.getName());
            ConnectManager2.getInstance().connectMultiple(TAG, region, false, new TraceCallback<MultiConnectInfo>(trace, observer));
        } else {
            trace.add("single:" + region.getName());
            ConnectManager2.getInstance().connectRegion(TAG, region, new TraceCallback<ConnectInfo>(trace, observer));
        }
    }

    public static void cancelRequests() {
        OkGo.getInstance().cancelTag(TAG);
    }

    private static class TraceCallback<T extends ConnectResult> extends ResultCallback<T> {
        private final Trace trace;
        private final ResponseObserver<ConnectResult> observer;

        TraceCallback(Trace trace, ResponseObserver<ConnectResult> observer) {
            this.trace = trace;
            this.observer = observer;
        }

        @Override
        public void onSuccess(Response<T> response) {
            trace.add("ok");
            observer.onNext(response.body());
        }

        @Override
        public void onError(Response<T> response) {
            trace.add("error " + response.code());
            observer.onError(HttpException.ofResponse(response));
        }
    }

    /**
     * The steps one config request went through, for the connect report.
     */
    public static class Trace {
        private final StringBuilder path = new StringBuilder();

        synchronized void add(String step) {
            if (path.length() > 0) path.append(" > ");
            path.append(step);
        }

        public synchronized String getPath() {
            return path.toString();
        }
    }
}
