/*
 * Robolectric tests for launcher shortcuts, push-notification opens and the BBS page, checked
 * through the intents that activities and the application start. A local GameServer stub runs for
 * the whole class. Some tests store a BBS name and welcome URL in prefs first, and the expected
 * BBS URLs are built from those values. In the splash shortcut test, the splash is made to forward
 * at once, so MainActivity is the only other intent it starts.
 */
package com.telvetro.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvetro.testing.Statics;
import com.telvetro.acesdk.R;
import com.telvetro.product.uc.SplashActivity;
import com.telvetro.stubs.GameServer;
import com.unity3d.player.UnityPlayer;

import cn.jiguang.unity.push.JPushActoin;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Launcher shortcuts, push opens and the BBS page. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {
    /**
     * Welcome page on the local stub server, stored by StoreBbsName and used as the base of every
     * expected BBS URL.
     */
    private static final String WELCOME_URL = "http://127.0.0.1:18480/bbs/welcome";
    /**
     * Expected BBS link: the stored name "a b@c" is percent-encoded to a%20b%40c and re_url is
     * left empty, so a push URL can be appended already encoded.
     */
    private static final String BBS_QUERY = WELCOME_URL + "?bbs_email=a%20b%40c&re_url=";
    /**
     * A single stub server is shared by every test in the class; it is started once before them
     * and stopped after them.
     */
    private static final GameServer gameServer = new GameServer();

    @BeforeClass public static void startServer() throws Exception { gameServer.start(); }
    @AfterClass public static void stopServer() { gameServer.stop(); }
    @Before public void useThisTestsApp() throws Exception { Statics.UseThisTestsApp(); }

    /**
     * Stores the two values the BBS helper reads; without the name it only toasts, as the last
     * test shows.
     */
    private static void StoreBbsName() {
        AceUtils.SetSharedPrefs_WithDes("bbs_email", "a b@c");
        AceUtils.SetSharedPrefs_WithDes("welcome_url", WELCOME_URL);
    }

    /**
     * The proxy must finish itself in onCreate, and its one started intent is returned for the
     * action checks.
     */
    private static Intent ProxyStarts(Intent intent) {
        Activity proxy = Robolectric.buildActivity(AceShotcutProxyActivity.class, intent).create().get();
        assertTrue(proxy.isFinishing());
        return shadowOf(proxy).getNextStartedActivity();
    }

    @Test
    public void proxyStripsItsPrefixOrUsesTheDefaultAction() {
        // The "AceShotcutProxy." prefix is cut off the action; an intent with no action is
        // forwarded with the ACE_SHORTCUT_DEFAULT action.
        assertEquals("com.telvetro.kingdom.uc.X", ProxyStarts(new Intent("AceShotcutProxy.com.telvetro.kingdom.uc.X")).getAction());
        assertEquals("com.telvetro.kingdom.uc.ACE_SHORTCUT_DEFAULT", ProxyStarts(new Intent()).getAction());
    }

    @Test
    public void splashOpensTheBbsForItsShortcut() throws Exception {
        // Agreement stored, storage granted and an earlier forward faked, so the splash shows no
        // dialog, makes no request and forwards at once.
        StoreBbsName();
        AceUtils.SetSharedPrefs_WithDes("PRIVACY_AGREE_OK", "true");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LauncherTesting.ForwardedBefore();
        Intent launch = new Intent("com.telvetro.kingdom.uc.ACE_SHORTCUT_OPEN_BBS");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertTrue(LauncherTesting.StartedMain(splash)); // Robolectric gives the latest first
        // The BBS view intent was started before MainActivity, so it is taken second; its data is
        // the welcome URL with the encoded name.
        Intent view = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(BBS_QUERY, view.getDataString());
    }

    @Test
    public void pushSrc1OpensTheSplashAction() {
        Application app = RuntimeEnvironment.getApplication();
        // push_src_id 1 is handled (true) by starting the splash's ACE_JPUSH_ACTOIN action from
        // the application context.
        assertTrue(JPushActoin.OnUserOpenNotify(app, "{\"push_src_id\":1}"));
        assertEquals("com.telvetro.kingdom.uc.ACE_JPUSH_ACTOIN", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void pushSrc10OpensTheBbsInUnityElseInTheBrowser() {
        StoreBbsName();
        Application app = RuntimeEnvironment.getApplication();
        String strPushUrl = "http://127.0.0.1:18480/bbs/t?id=7";
        String strExtras = "{\"push_src_id\":10,\"url\":\"" + strPushUrl + "\"}";
        // The push URL goes into re_url encoded: BBS_QUERY followed by Uri.encode of the push URL.
        String strExpected = BBS_QUERY + Uri.encode(strPushUrl);

        // With a current Unity activity, the open is sent to Unity as a message; it is cleared in
        // finally so that no later call sees it.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).get();
        try {
            assertTrue(JPushActoin.OnUserOpenNotify(app, strExtras));
        } finally {
            UnityPlayer.currentActivity = null;
        }
        // The UnityPlayer log reads "UnitySendMessage obj=… method=… msg=<json>"; a split limit of
        // 2 cuts only at the first " msg=", so the JSON stays whole.
        String[] log = ShadowLog.getLogsForTag("UnityPlayer").get(0).msg.split(" msg=", 2);
        assertEquals("UnitySendMessage obj=NtuReceiver method=OnNtuMessage", log[0]);
        JsonObject oMsg = JsonParser.parseString(log[1]).getAsJsonObject();
        assertEquals("type_open_bbs_url", oMsg.get("type").getAsString());
        assertEquals(strExpected, oMsg.get("args").getAsJsonArray().get(0).getAsString());

        // With no Unity activity, the same call returns false and opens the browser on the same
        // URL instead.
        assertFalse(JPushActoin.OnUserOpenNotify(app, strExtras));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(strExpected, view.getDataString());
    }

    @Test
    public void withoutAStoredBbsNameOnlyAToast() {
        Application app = RuntimeEnvironment.getApplication();
        // With no bbs_email stored, the helper returns BBS_NAME_EMPTY, shows the need-a-role toast
        // and starts nothing.
        assertEquals(BbsHelper.OpenBbsUrlWelcomeUrlResult.BBS_NAME_EMPTY, BbsHelper.OpenBbsUrlWelcomeUrl(app));
        assertEquals(app.getString(R.string.ace_bbs_need_create_role), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
