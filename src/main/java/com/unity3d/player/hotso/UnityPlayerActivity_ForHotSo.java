/*
 * Hosts the Unity player as the activity's whole content view and passes lifecycle, window-focus
 * and key events on to it.
 */
package com.unity3d.player.hotso;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.hack.HotSoResolverAgent;

/**
 * The Unity player activity: the native libraries are resolved by HotSo before Unity starts.
 */
public class UnityPlayerActivity_ForHotSo extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the UnityPlayer is constructed, keeping the class's rule that HotSo
        // resolves the native libraries before Unity starts.
        HotSoResolverAgent.HackTimeTestInit();

        mUnityPlayer = new UnityPlayer(this);
        mUnityPlayer.setId(R.id.unitySurfaceView);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    public void onWindowFocusChanged(boolean bHasFocus) {
        super.onWindowFocusChanged(bHasFocus);
        mUnityPlayer.windowFocusChanged(bHasFocus);
    }

    // Keys go to the player; it answers whether the game took them.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    protected void onDestroy() {
        // The player is torn down before super.onDestroy, while the activity is still fully alive.
        mUnityPlayer.destroy();
        super.onDestroy();
    }
}
