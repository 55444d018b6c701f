/*
 * Application that runs the base setup first, then passes itself to the SDK helper's isBackground.
 */
package com.telvetro.product.uc;

import cn.uc.gamesdk.SDKHelper;

import com.telvetro.ace.AceApplicationAbstract;

@SuppressWarnings("NullableProblems")
public class AppApplication extends AceApplicationAbstract {

    @Override public void onCreate() {
        super.onCreate();
        SDKHelper.isBackground(this);
    }
}
