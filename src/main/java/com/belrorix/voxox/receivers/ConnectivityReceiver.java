/*
 * Tracks the device's network connection and passes it on to registered listeners. The first added
 * listener starts a platform watcher (a network callback when BuildInfo.isMarshmallowOrLater()
 * holds, else a connectivity broadcast receiver), and removing the last listener stops it. Each
 * watcher maps what it sees to a NetworkType and calls updateState, which notifies every listener
 * of each report, and also of changes against the last stored state. The singleton holds the
 * listener list, the last state and the current watcher for the whole process.
 */
package com.belrorix.voxox.receivers;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;

import com.belrorix.voxox.internal.VoxoxApp;

import app.util2.BuildInfo;
import app.util2.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public enum ConnectivityReceiver {
    INSTANCE;
    /**
     * Registered listeners in the order they were added; the size going from zero to one and back
     * to zero starts and stops the watcher.
     */
    private final List<ConnectivityListener> listeners = new ArrayList<>();
    /**
     * Last state reported through updateState, used only to decide whether onNetworkStateChanged
     * fires; it starts at UNKNOWN, so a first UNKNOWN report counts as no change.
     */
    private NetworkType state = NetworkType.UNKNOWN;
    /**
     * Watcher created by the first addListener call; the field keeps it after it is unregistered,
     * and a later first listener replaces it.
     */
    private ConnectivityRegistrar registrar;

    public void addListener(final ConnectivityListener listener) {

        // Only the first listener creates and registers a watcher, so adding more listeners does
        // not register the platform callback again.
        if (listeners.size() == 0) {
            if (BuildInfo.isMarshmallowOrLater()) {
                registrar = new NetworkCallbackMonitor();
            } else {
                registrar = new ConnectivityBroadcastReceiver();
            }

            registrar.register();
        }

        listeners.add(listener);
    }

    /**
     * Sends a report to every listener's onNetworkState whether or not it differs from the stored
     * state, and leaves the stored state unchanged.
     */
    public void dispatchState(NetworkType state) {
        DialogUtils.showNotice(state.toString());

        for (ConnectivityListener connectivityListener : listeners) {
            connectivityListener.onNetworkState(state);
        }
    }

    public void updateState(NetworkType state) {
        DialogUtils.showNotice(state.toString());

        dispatchState(state);

        // Example: with UNKNOWN stored, two CONNECTED_WIFI reports in a row both reach
        // onNetworkState, but only the first reaches onNetworkStateChanged and is stored.
        if (state != this.state) {
            this.state = state;
            for (ConnectivityListener connectivityListener : listeners) {
                connectivityListener.onNetworkStateChanged(state);
            }
        }
    }

    public void removeListener(final ConnectivityListener listener) {
        // Unregistering happens only when the listener was actually in the list and was the last
        // one; removing a listener that is not there changes nothing.
        if (listeners.remove(listener) && listeners.size() == 0) {
            registrar.unregister();
        }
    }

    public interface ConnectivityListener {
        void onNetworkState(NetworkType state);

        void onNetworkStateChanged(NetworkType state);
    }

    private interface ConnectivityRegistrar {
        void unregister();

        void register();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public class NetworkCallbackMonitor extends ConnectivityManager.NetworkCallback
            implements ConnectivityRegistrar {

        final NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

        NetworkCallbackMonitor() {
        }

        @Override
        public void unregister() {
            final ConnectivityManager cm =
                    (ConnectivityManager) VoxoxApp.getInstance()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                cm.unregisterNetworkCallback(this);
            }
        }

        @Override
        public void register() {
            final ConnectivityManager cm =
                    (ConnectivityManager) VoxoxApp.getInstance()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                cm.registerNetworkCallback(request, this);
            }
        }

        @Override
        public void onAvailable(final Network network) {
            super.onAvailable(network);

            final ConnectivityManager systemService =
                    (ConnectivityManager) VoxoxApp.getInstance()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (systemService == null) {
                return;
            }

            final NetworkCapabilities networkCapabilities =
                    systemService.getNetworkCapabilities(network);

            if (networkCapabilities == null) {
                return;
            }

            // Wi-Fi is checked first, so a network that reports both transports is treated as
            // CONNECTED_WIFI.
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                // WiFi network connection
                updateState(NetworkType.CONNECTED_WIFI);
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                // cellular network connection
                updateState(NetworkType.CONNECTED_MOBILE);
            } else {
                // unknown network connection
                updateState(NetworkType.UNKNOWN);
            }

        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onLost(final Network network) {
            super.onLost(network);

            final ConnectivityManager systemService =
                    (ConnectivityManager) VoxoxApp.getInstance()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

            // Without a ConnectivityManager the active network is taken as absent, and
            // NOT_CONNECTED is reported.
            final Network active = systemService == null ? null : systemService.getActiveNetwork();

            // If a different network is still active, it is re-evaluated through onAvailable
            // instead; for example, losing Wi-Fi while cellular stays active reports
            // CONNECTED_MOBILE.
            if (active == null || active.equals(network)) {
                updateState(NetworkType.NOT_CONNECTED);
            } else {
                onAvailable(active);
            }
        }

    }

    public class ConnectivityBroadcastReceiver extends BroadcastReceiver
            implements ConnectivityRegistrar {

        @Override
        public void unregister() {
            // The cast relies on registrar being this instance, which holds because addListener
            // assigns the field before calling register.
            VoxoxApp.getInstance().unregisterReceiver(
                    (ConnectivityBroadcastReceiver) ConnectivityReceiver.this.registrar);
        }

        @Override
        public void register() {
            final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

            VoxoxApp.getInstance().registerReceiver(
                    (ConnectivityBroadcastReceiver) ConnectivityReceiver.this.registrar, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }

            final Bundle extras = intent.getExtras();
            final String action = intent.getAction();

            // Broadcasts with another action or without extras are ignored and leave the state
            // untouched.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) && extras != null) {
                final ConnectivityManager conn
                        = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                boolean isNotConnected = extras.getBoolean(
                        ConnectivityManager.EXTRA_NO_CONNECTIVITY
                        , false);

                // The no-connectivity extra defaults to false when absent, so a missing flag falls
                // through to checking the active network.
                if (isNotConnected || null == conn) {
                    updateState(NetworkType.NOT_CONNECTED);
                } else {
                    final NetworkInfo networkInfo = conn.getActiveNetworkInfo();

                    if (networkInfo == null) {
                        updateState(NetworkType.NOT_CONNECTED);
                        return;
                    }

                    final int type = networkInfo.getType();

                    // A Wi-Fi or mobile network that is present but not yet connected reports
                    // UNKNOWN, not NOT_CONNECTED.
                    if (ConnectivityManager.TYPE_WIFI == type
                            && networkInfo.isConnected()) {
                        updateState(NetworkType.CONNECTED_WIFI);
                    } else if (ConnectivityManager.TYPE_MOBILE == type
                        && networkInfo.isConnected()) {
                        updateState(NetworkType.CONNECTED_MOBILE);
                    } else {
                        updateState(NetworkType.UNKNOWN);
                    }
                }
            }
        }

    }

    public enum NetworkType {
        UNKNOWN,
        CONNECTED_WIFI,
        CONNECTED_MOBILE,
        NOT_CONNECTED
    }
}
