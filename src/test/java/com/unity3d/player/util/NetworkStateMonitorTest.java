/*
 * Checks the network type that NetworkStateMonitor's b() reports as its registered callback is fed
 * capability changes and a loss by hand, and that no callback is left registered after a().
 */
package com.unity3d.player.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The network type Unity reads, kept by the monitor's default-network callback. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateMonitorTest {
    /**
     * Capabilities holding only the one transport given, so each call below tests a single type.
     */
    private static NetworkCapabilities Caps(int transport) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        return caps;
    }

    @Test
    public void callbackGivesOneForCellularTwoForWifiAndZeroWhenLost() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager scm = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkStateMonitor monitor = new NetworkStateMonitor(context);
        // Takes the first callback the constructor registered with the shadow manager; if it
        // registered none, next() throws and the test fails here.
        ConnectivityManager.NetworkCallback callback = scm.getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(1);

        callback.onCapabilitiesChanged(network, Caps(NetworkCapabilities.TRANSPORT_CELLULAR));
        assertEquals(1, monitor.b());
        // A later change on the same network overrides the earlier one, so cellular followed by
        // wifi gives 2.
        callback.onCapabilitiesChanged(network, Caps(NetworkCapabilities.TRANSPORT_WIFI));
        assertEquals(2, monitor.b());
        callback.onLost(network);
        assertEquals(0, monitor.b());

        monitor.a();
        assertTrue(scm.getNetworkCallbacks().isEmpty());
    }
}
