/*
 * Receives default-network callbacks and writes the network type into the owning monitor's
 * volatile field: 1 for a cellular transport, 2 for any other transport, and 0 when the network is
 * lost or unavailable.
 */
package com.unity3d.player.util;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/** 网络类型：0 无网络，1 蜂窝网络，2 其它网络 */
final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {

    final NetworkStateMonitor owner;


    NetworkStateCallback(NetworkStateMonitor owner) {
        super();
        this.owner = owner;
    }


    //-----------------------------------------------------------------------//
    // NetworkCallback

    @Override
    public final void onAvailable(final Network network) {
        // Availability alone leaves the type unchanged; it is written when the capabilities
        // callback arrives.
        super.onAvailable(network);
    }

    @Override
    public final void onCapabilitiesChanged(final Network network,
                                            final NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        // A network that reports cellular alongside another transport, such as Wi-Fi, counts as
        // cellular (1).
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            owner.networkType = 1;
        } else {
            owner.networkType = 2;
        }
    }

    @Override
    public final void onUnavailable() {
        super.onUnavailable();
        owner.networkType = 0;
    }

    @Override
    public final void onLost(final Network network) {
        super.onLost(network);
        owner.networkType = 0;
    }


}
