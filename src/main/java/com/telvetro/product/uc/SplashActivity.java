package com.telvetro.product.uc;

import android.app.Activity;

import com.telvetro.ace.AceSplashActivityAbstract;

/**
 * The launcher. The channel SDK starts in MainActivity, so it counts as ready here.
 */
public class SplashActivity extends AceSplashActivityAbstract {

    @Override protected boolean IsChannelSdkAsyncInitReady() {
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override protected <T extends Activity> Class<T> GetForwardActivityClass() {
        return (Class<T>) (Class<?>) MainActivity.class;
    }

    @Override protected int GetSplashBgResId() {
        return -1;
    }

    @Override protected void AfterAgreePrivacyAgreement() {
    }

    @Override protected void AfterGrabPermissionOk() {
    }
}
