/*
 * Trampoline activity that turns its own intent action into a target action, starts it and
 * finishes at once. With no action it targets the default shortcut core built with the splash
 * action prefix. An action starting with AceShotcutProxy. has that prefix stripped, and any other
 * action is passed on unchanged.
 */
package com.telvetro.ace;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.telvetro.jean.StringHelper;
import com.telvetro.logger.L;

public class AceShotcutProxyActivity extends Activity {
    private static final String PROXY_ACTION_PREFIX = "AceShotcutProxy.";
    private static final String PROXY_ACTION_DEFAULT_CORE = "ACE_SHORTCUT_DEFAULT";

    private static final String TAG = AceShotcutProxyActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        L.i(TAG, "onCreate(Bundle savedInstanceState, PersistableBundle persistentState)");

        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.i(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        String strTargetFullAction;
        {
            String strProxyAction = getIntent().getAction();
            L.d(TAG, "strProxyAction: " + strProxyAction);

            if (true == StringHelper.IsNullOrEmpty(strProxyAction)) {
                strTargetFullAction = AceSplashActivityAbstract.MakeFullAction(PROXY_ACTION_DEFAULT_CORE);
            } else {
                // Strip the proxy prefix to get the target full action
                if (true == strProxyAction.startsWith(PROXY_ACTION_PREFIX)) {
                    // Example: AceShotcutProxy.pkg.ACTION becomes pkg.ACTION.
                    strTargetFullAction = strProxyAction.substring(PROXY_ACTION_PREFIX.length());
                } else {
                    strTargetFullAction = strProxyAction;
                }
            }
        }

        L.d(TAG, "strTargetFullAction: " + strTargetFullAction);
        Intent intent = new Intent(strTargetFullAction);
        startActivity(intent);
        // Finishing right after the start keeps this activity off the back stack.
        finish();
    }
}
