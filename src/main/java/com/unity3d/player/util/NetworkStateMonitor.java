/*
 * Keeps the current network type in a volatile field that NetworkStateCallback updates and b()
 * returns. The constructor seeds the field from the superclass's b() before registering the
 * callback, and a() unregisters it.
 */
package com.unity3d.player.util;

import android.content.Context;
import android.net.ConnectivityManager;

import com.unity3d.player.G;

/**
 * 对 手机网络 提供 变化监听服务
 */
public final class NetworkStateMonitor extends G {

    volatile int networkType = 0;

    private ConnectivityManager.NetworkCallback networkCallback = new NetworkStateCallback(this);


    //------------------------------------------------------//
    // public

    public NetworkStateMonitor(Context context) {
        super(context);

        // 构造完成后
        if(null == a) return;

        // 由父类立刻获取 一次网络状态
        // 否则要等到下次网络状态变更时才会有值
        networkType = super.b();

        // Registering after the seed read keeps a callback that arrives early from being
        // overwritten by the older seed value.
        a.registerDefaultNetworkCallback(networkCallback);
    }


    @Override
    public final int b() {
        return networkType;
    }


    @Override
    public final void a() {
        // When field a is null the constructor never registered, so there is nothing to
        // unregister.
        if(null == a) return;
        a.unregisterNetworkCallback(networkCallback);
    }


}
