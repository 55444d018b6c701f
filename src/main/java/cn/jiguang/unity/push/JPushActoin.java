/*
 * Decides what happens when the user opens a push notification, based on push_src_id in the JSON
 * extras. Source 1 starts the activity for a fixed full action, and source 10 opens a bbs URL read
 * from the same extras. Returns true only when that activity was started or the bbs page opened in
 * the in-app web view; any other id returns false.
 */
package cn.jiguang.unity.push;

import android.content.Context;
import android.content.Intent;

import com.telvetro.ace.AceSplashActivityAbstract;
import com.telvetro.ace.BbsHelper;
import com.telvetro.jean.Do;
import com.google.gson.Gson;

public class JPushActoin {
    private static final String TAG = JPushActoin.class.getSimpleName();
    private static final String ACE_JPUSH_ACTOIN_CORE = "ACE_JPUSH_ACTOIN";

    public static boolean OnUserOpenNotify(Context context, final String extras)
    {
        int msgSrcId = new Gson().fromJson(extras, JPushExtraSrc.class).getPush_src_id();
        if (msgSrcId == 1) {
            String fullAction = AceSplashActivityAbstract.MakeFullAction(ACE_JPUSH_ACTOIN_CORE);
            // NEW_TASK lets the launch work when context is not an Activity.
            context.startActivity(new Intent(fullAction).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } else if (msgSrcId == 10) {
            return (BbsHelper.OpenBbsUrlWelcomeUrl(context, new Do.R0<String>() {
                @Override
                public String Do() {
                    try {
                        return new Gson().fromJson(extras, JPushExtraSrc_Bbs.class).getUrl();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                }
            }) == BbsHelper.OpenBbsUrlWelcomeUrlResult.OPEN_IN_UNI_WEB_VIEW);
        }

        return false;
    }

}
