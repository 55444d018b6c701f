// Stand-in for Unity's obfuscated com.unity3d.player.G (the engine's network-state monitor base class).
package com.unity3d.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public class G {
    protected final ConnectivityManager a;

    public G(Context context) {
        a = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Network type: 0 none, 1 cellular, 2 other. */
    public int b() {
        NetworkCapabilities caps = (null == a) ? null : a.getNetworkCapabilities(a.getActiveNetwork());
        if (null == caps) return 0;
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1 : 2;
    }

    /** Releases nothing. */
    public void a() {
    }
}
