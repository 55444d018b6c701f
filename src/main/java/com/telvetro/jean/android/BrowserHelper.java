/*
 * Opens a URL in whichever app handles ACTION_VIEW for it, from any Context.
 */
package com.telvetro.jean.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BrowserHelper {
    public static void OpenUrl(Context context, String strUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
        // A non-Activity context has no task to start into, so startActivity fails without
        // FLAG_ACTIVITY_NEW_TASK.
        if (false == (context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
