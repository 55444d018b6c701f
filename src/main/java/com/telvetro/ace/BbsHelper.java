/*
 * Opens a forum welcome page for the stored forum name, built as a query URL from two
 * shared-preference values. When a Unity activity exists, the URL goes to Unity as a message;
 * otherwise an external browser opens it. The returned value tells which of these happened, or
 * that no name was stored.
 */
package com.telvetro.ace;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.telvetro.acesdk.R;
import com.telvetro.jean.Do;
import com.telvetro.jean.StringHelper;
import com.telvetro.logger.L;
import com.unity3d.player.UnityPlayer;

public class BbsHelper {
    private static final String TAG = "BbsHelper";

    public enum OpenBbsUrlWelcomeUrlResult
    {
        BBS_NAME_EMPTY,
        OPEN_IN_UNI_WEB_VIEW,
        OPEN_IN_EXTERNAL_BROWER,
    }

    public static OpenBbsUrlWelcomeUrlResult OpenBbsUrlWelcomeUrl(Context ctx)
    {
        return OpenBbsUrlWelcomeUrl(ctx, null);
    }

    /**
     * When fnReUrlSource is null, re_url is sent empty.
     */
    public static OpenBbsUrlWelcomeUrlResult OpenBbsUrlWelcomeUrl(Context ctx, Do.R0<String> fnReUrlSource) {

        String strBbsName = AceUtils.GetSharedPrefs_WithDes(WELCOME_BBS_EMAIL);
        String strWelcomeUrl = AceUtils.GetSharedPrefs_WithDes(PREFS_FILED_WELCOME_URL);

        // With no stored name, nothing is opened; only a short message is shown.
        if (StringHelper.IsNullOrEmpty(strBbsName)) {
            L.d(TAG, "strBbsName.isEmpty() == true");
            Toast.makeText(ctx, R.string.ace_bbs_need_create_role, Toast.LENGTH_SHORT).show();
            return OpenBbsUrlWelcomeUrlResult.BBS_NAME_EMPTY;
        }

        String strReUrlParam = (null == fnReUrlSource)
                            ? ""
                            : Uri.encode(fnReUrlSource.Do())
                            ;

        // With welcome URL W and name "a b", the result is W?bbs_email=a%20b&re_url= followed by
        // the encoded return URL.
        String strWelcomeQuery = strWelcomeUrl
                + "?" + WELCOME_BBS_EMAIL + "="
                + Uri.encode( strBbsName )
                + "&" + WELCOME_URL + "="
                + strReUrlParam
                ;

        L.d(TAG, "strWelcomeQuery: " + strWelcomeQuery);

        if (null != UnityPlayer.currentActivity) {
            L.d(TAG, "Open in UniWebView");
            NtuHelper.SendMessage_ToUnity(TYPE_OPEN_BBS_URL, strWelcomeQuery);
            return OpenBbsUrlWelcomeUrlResult.OPEN_IN_UNI_WEB_VIEW;
        } else {
            L.d(TAG, "Open in External Browser");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri bbsUri = Uri.parse(strWelcomeQuery);
            intent.setData(bbsUri);
            // NEW_TASK lets a non-Activity context start the browser.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ctx.startActivity(intent);
            return OpenBbsUrlWelcomeUrlResult.OPEN_IN_EXTERNAL_BROWER;
        }
    }

    private static final String WELCOME_BBS_EMAIL = "bbs_email";
    private static final String WELCOME_URL = "re_url";

    private static final String PREFS_FILED_BBS_EMAIL = "bbs_email";
    private static final String PREFS_FILED_WELCOME_URL = "welcome_url";

    private static final String TYPE_OPEN_BBS_URL = "type_open_bbs_url";
}
