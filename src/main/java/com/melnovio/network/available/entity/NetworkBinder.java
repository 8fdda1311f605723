/*
 * Binds this process's network traffic to a Wi-Fi or mobile network, and later removes that
 * binding. bypassProcessNetwork binds to the current network, then registers a callback that binds
 * again whenever a matching network becomes available. clearBindNetwork unregisters that callback
 * before binding to null, so no late callback can bind again. The single instance keeps the
 * registered callback in networkCallback, which both methods read and replace.
 */
package com.melnovio.network.available.entity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;

public class NetworkBinder {
    /**
     * volatile, so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile NetworkBinder instance;
    /**
     * The callback that bypassProcessNetwork last registered; null before the first call and after
     * clearBindNetwork.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Makes network the process default for new sockets. API 23 and later use
     * bindProcessToNetwork, older versions the static setProcessDefaultNetwork. The boolean
     * outcome is only logged, not returned.
     */
    private void bindNetwork(ConnectivityManager connectivity, Network network) {
        boolean success = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            success = connectivity.bindProcessToNetwork(network);
        } else {
            success = ConnectivityManager.setProcessDefaultNetwork(network);
        }

        LogUtils.i("bind network success => " + success);
    }

    /**
     * Binds only when NetworkInfo reports Wi-Fi or mobile; a network of any other type, or one
     * with null info, is left unbound. The info is returned either way, null included, for the
     * caller's log line.
     */
    @Nullable
    private NetworkInfo bindActiveNetwork(ConnectivityManager connectivity, Network network) {
        NetworkInfo networkInfo = connectivity.getNetworkInfo(network);

        if (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
            bindNetwork(connectivity, network);
            LogUtils.i("bind to active network!!!");
        }

        return networkInfo;
    }

    /**
     * The unsynchronized first check skips the lock once the instance exists. The second check,
     * inside the lock, stops two threads that both saw null from creating two instances.
     */
    public static NetworkBinder getInstance() {
        if (instance == null) {
            synchronized (NetworkBinder.class) {
                if (instance == null) {
                    instance = new NetworkBinder();
                }
            }
        }

        return instance;
    }

    private NetworkBinder() {

    }

    /**
     * Returns early without binding when the connectivity service is missing; otherwise it binds
     * now and keeps binding as networks appear.
     */
    public void bypassProcessNetwork() {
        final ConnectivityManager connectivity = (ConnectivityManager)FobApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivity == null) {
            LogUtils.w("bypassProcessNetwork but connectivity == null");
            return;
        }

        LogUtils.i("bypassProcessNetwork");

        Network[] networks = connectivity.getAllNetworks();

        // getActiveNetwork exists only from API 23, so older versions try every network in turn;
        // because each bind replaces the last, the final Wi-Fi or mobile network in the array
        // wins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = connectivity.getActiveNetwork();
            NetworkInfo info = bindActiveNetwork(connectivity, activeNetwork);
            LogUtils.i("activeNetwork ===> " + info);
        } else {
            for (Network network : networks) {
                NetworkInfo info = bindActiveNetwork(connectivity, network);
                LogUtils.i("network ===> " + info);
            }
        }

        // Requested transport types are ORed, so a network with internet capability on either
        // Wi-Fi or cellular matches.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();

        // Each call replaces the callback of the call before. onAvailable rebinds the process to
        // each Wi-Fi or mobile network that appears; the other callbacks only log.
        if (networkCallback != null) {
            connectivity.unregisterNetworkCallback(networkCallback);
        }
        // The assignment inside the call stores the new callback, so the next bypassProcessNetwork
        // or clearBindNetwork can unregister it.
        connectivity.registerNetworkCallback(request , networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                bindActiveNetwork(connectivity, network);
                LogUtils.i("onAvailable", "this_onAvailable ==> " + connectivity.getNetworkInfo(network));
            }

            @Override
            public void onBlockedStatusChanged(@NonNull Network network, boolean blocked) {
                super.onBlockedStatusChanged(network, blocked);
                LogUtils.i("this_onBlockedStatusChanged");
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
                LogUtils.i("this_onCapabilitiesChanged : isInternet = " + networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
            }

            @Override
            public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties);
                LogUtils.i("this_onLinkPropertiesChanged");
            }

            @Override
            public void onLosing(@NonNull Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
                LogUtils.i("this_onLosing");
            }

            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);
                LogUtils.i("this_onLost");
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                LogUtils.i("onUnavailable", "this_onUnavailable");
            }
        });
    }

    /**
     * Binding to null restores the system default routing for this process.
     * The callback that rebinds it on network changes is unregistered first.
     */
    public void clearBindNetwork() {
        LogUtils.i("clear bind network");

        final ConnectivityManager connectivity = (ConnectivityManager)FobApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without the service the method returns early and nothing is unregistered or unbound, so
        // any existing binding and callback stay in place.
        if (connectivity == null) {
            LogUtils.w("clearBindNetwork but connectivity == null");
            return;
        }
        // Nulling the field lets a later bypassProcessNetwork or clearBindNetwork skip
        // unregistering a callback that is already removed.
        if (networkCallback != null) {
            connectivity.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }

        boolean success = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            success = connectivity.bindProcessToNetwork(null);
        } else {
            success = ConnectivityManager.setProcessDefaultNetwork(null);
        }

        LogUtils.i("clear network success => " + success);
    }
}
