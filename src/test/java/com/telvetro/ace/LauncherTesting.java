package com.telvetro.ace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.telvetro.testing.Statics;

/** For the launcher tests: process statics, and the activities a splash started. */
class LauncherTesting {
    /** As after a first forward in the process: S5 then forwards at once, without the strap loader. */
    static void ForwardedBefore() throws Exception {
        Statics.Set(AceSplashActivityAbstract.class, "bHasStartForwardActivity", true);
    }

    /** The next started intent, skipping Robolectric's permission-request intents; null when none. */
    static Intent Started(Activity activity) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (null != next && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        return next;
    }

    static boolean StartedMain(Activity activity) {
        Intent next = Started(activity);
        return null != next && null != next.getComponent()
                && "com.telvetro.product.uc.MainActivity".equals(next.getComponent().getClassName());
    }
}
