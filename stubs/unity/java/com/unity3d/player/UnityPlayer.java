// Stand-in for Unity's com.unity3d.player.UnityPlayer (the Unity engine host view; not rebuilt here).
// Only the members the project calls; it logs what it is sent.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

import com.telvetro.hotso.HotSoResolver;
import com.unity3d.player.hack.HotSoResolverAgent;

import java.io.File;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    public static void UnitySendMessage(String obj, String method, String msg) {
        Log.i(TAG, "UnitySendMessage obj=" + obj + " method=" + method + " msg=" + msg);
    }

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        // As Unity's patched loader does: ask for the il2cpp library in the mount dir.
        if (null != HotSoResolver.Self() || HotSoResolverAgent.IsHackTimeTest()) {
            String strIl2cpp = HotSoResolverAgent.GetSoFilePathName_InMnt_ByShortFileName("il2cpp");
            Log.i(TAG, "il2cpp: " + strIl2cpp + ", exists: " + new File(strIl2cpp).exists());
        }
    }

    public void resume() {
        Log.i(TAG, "resume()");
    }

    public void pause() {
        Log.i(TAG, "pause()");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged(" + hasFocus + ")");
    }

    /** The engine takes every key it is given. */
    public boolean injectEvent(InputEvent event) {
        Log.i(TAG, "injectEvent(" + event + ")");
        return true;
    }

    public void destroy() {
        Log.i(TAG, "destroy()");
        currentActivity = null;
    }
}
