// Stand-in for Unity's com.unity3d.player.UnityLogger (the engine's log helper); logs via android.util.Log.
package com.unity3d.player;

import android.util.Log;

public final class UnityLogger {
    private static final String TAG = "Unity";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
