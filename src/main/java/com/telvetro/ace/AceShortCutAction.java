/*
 * Handles shortcut actions. A full action carrying the splash activity's action prefix is cut down
 * to its core, and the bbs core opens the bbs welcome page. The calling activity is finished when
 * that page opened in the external browser; other actions are ignored.
 */
package com.telvetro.ace;

import android.app.Activity;

class AceShortCutAction {
    private static final String TAG = AceShortCutAction.class.getSimpleName();
    private static final String SHORT_CUT_OPEN_BBS_CORE = "ACE_SHORTCUT_OPEN_BBS";

    static void TryHandleActioin(final Activity activity, String actioinFullAction) {
        // A null action becomes empty, so it fails the prefix test instead of throwing.
        if (null == actioinFullAction) {
            actioinFullAction = "";
        }

        final String strPrefix = AceSplashActivityAbstract.MakeActionPrefix();
        if (true != actioinFullAction.startsWith(strPrefix)) {
            return;
        }

        final String strActionCore = actioinFullAction.substring(strPrefix.length());
        switch (strActionCore) {
            case SHORT_CUT_OPEN_BBS_CORE:
                TryOpenBbsAction(activity);
                break;
            default:
                break;
        }
    }

    private static void TryOpenBbsAction(Activity activity) {
        BbsHelper.OpenBbsUrlWelcomeUrlResult r = BbsHelper.OpenBbsUrlWelcomeUrl(activity);
        if (BbsHelper.OpenBbsUrlWelcomeUrlResult.OPEN_IN_EXTERNAL_BROWER == r) {
            activity.finish();
        }
    }
}
