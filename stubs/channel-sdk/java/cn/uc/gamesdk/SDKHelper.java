// Stand-in for the channel SDK's SDKHelper (the Application calls isBackground once at start).
package cn.uc.gamesdk;

import android.content.Context;
import android.util.Log;

public final class SDKHelper {
    public static boolean isBackground(Context context) {
        Log.i("UCGameSdk", "isBackground(): false");
        return false;
    }
}
