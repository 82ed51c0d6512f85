/*
 * A LiveData<Boolean> that reports whether the system default network offers internet access and
 * has been validated. The network callback is registered only while the LiveData has active
 * observers, and is unregistered when the last one goes away. Updates arrive on a connectivity
 * thread, so they are posted rather than set directly. Until the first callback runs, the LiveData
 * holds no value. The nested receiver computes connectivity from the active network info and
 * forwards it to its listener.
 */
package com.garrotra.mobilepos.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import androidx.lifecycle.LiveData;

public class NetworkWatcher extends LiveData<Boolean> {

    private final Context context;

    private ConnectivityManager connectivityManager;

    private ConnectivityManager.NetworkCallback networkCallback;

    private NetworkStateWatcherReceiver networkStateWatcherReceiver;

    private NetworkRequest networkRequest;

    public NetworkWatcher (Context context) {

        this.context = context;

        // The class-based getSystemService overload returns the typed manager without a cast.
        connectivityManager = context.getSystemService(ConnectivityManager.class);

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onLost(Network network) {
                // Losing the default network always reports false.
                NetworkWatcher.super.postValue(false);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                // True only when both capabilities are present, so a network that has internet but
                // is not validated, such as one behind a captive portal, reports false.
                NetworkWatcher.super.postValue(networkCapabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        networkCapabilities.hasCapability(
                                NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                );
            }
        };
        networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build();

    }

    @Override
    protected void onActive() {
        // Tracks only the system default network, which follows whichever network the system is
        // currently using.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    protected void onInactive() {
        // Pairs with onActive; registering the same callback twice without this unregister would
        // make the connectivity service throw.
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }

    static final class NetworkStateWatcherReceiver extends BroadcastReceiver {

        private OnNetworkChangedListener onNetworkChangedListener;

        public NetworkStateWatcherReceiver() {}

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // When no listener is set, the broadcast is ignored and connectivity is not checked.
            if(onNetworkChangedListener != null) {
                boolean isConnected = isConnected(context);
                onNetworkChangedListener.onNetworkChangedListener(isConnected);
            }
        }

        private boolean isConnected (Context context) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connectivityManager.getActiveNetworkInfo();
            // No active network info means no connection, so this returns false.
            return network != null && network.isConnected();
        }

        public void setOnNetworkChangedListener(OnNetworkChangedListener onNetworkChangedListener) {
            this.onNetworkChangedListener = onNetworkChangedListener;
        }

        interface OnNetworkChangedListener {
            void onNetworkChangedListener (boolean isConnected);
        }
    }
}
