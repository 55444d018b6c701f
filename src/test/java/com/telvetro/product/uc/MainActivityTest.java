/*
 * Checks the calls Unity makes on the UC MainActivity and how the channel SDK's answers come back.
 * Each test starts a VerifyServer built with the app's CpConfig app_key and a set-up activity, and
 * tearDown destroys the activity before stopping the server. Results are read from ShadowLog:
 * "UnityPlayer" lines carry the acks sent to GameRoot as JSON and the injected key events, and
 * "UCGameSdk" lines carry what the SDK was given. Raise calls a receiver's @Subscribe method by
 * event number to act as an SDK callback. Looping.Until waits for acks that arrive after a server
 * round trip.
 */
package com.telvetro.product.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvetro.ace.AceMainActivityAbstract;
import com.telvetro.ace.AceMdc;
import com.telvetro.jean.Md5Helper;
import com.telvetro.lowsdk.LowSdkEnvir;
import com.telvetro.stubs.GameServer;
import com.telvetro.stubs.VerifyServer;
import com.telvetro.testing.Looping;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.ninegame.gamesdk.util.SignUtil;
import cn.uc.gamesdk.UCGameSdk;

/** Unity's calls to MainActivity and the channel SDK's answers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private VerifyServer verifyServer;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Uses the same app_key as the app's CpConfig, the key payAfterLogin also signs its
        // expected parameters with.
        verifyServer = new VerifyServer(AceMdc.CpConfig(CpConfig.class).app_key);
        verifyServer.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy(); // unregisters its receivers from the SDK singleton
        verifyServer.stop();
    }

    @Test
    public void backIsSwallowedWhileUnboundAndReachesThePlayerOnceBound() {
        // Back is consumed on key-up and nothing finishes, even before a game object is bound.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(Back());
        activity.Ace_Bind("GameRoot");
        activity.Ace_UnBind();
        // After unbinding, back neither finishes the activity nor reaches the player.
        assertFalse(Back());
        assertEquals(0, PlayerBackKeys());
        activity.Ace_Bind("GameRoot");
        assertFalse(Back());
        // Once bound again, both the down and the up event are passed to the player.
        assertEquals(2, PlayerBackKeys()); // down and up
    }

    @Test
    public void loginVerifiesTheSessionAndAcksTheUser() {
        activity.Ace_Bind("GameRoot");
        JsonObject ack = Login("cp1");
        // The sid is read from the SDK log; the user id is the first 16 characters of md5(sid),
        // and the show name is "player_" plus its first 6.
        String sid = SdkLog("login(): sid ");
        String md5 = Md5Helper.md5(sid);
        assertTrue(ack.get("login_success").getAsBoolean());
        assertEquals("cp1", ack.get("custom_params").getAsString());
        JsonObject user = ack.getAsJsonObject("userinfo");
        assertEquals(sid, user.get("channel_token").getAsString());
        assertEquals(md5.substring(0, 16), user.get("channel_user_id").getAsString());
        assertEquals("player_" + md5.substring(0, 6), user.get("channel_user_show_name").getAsString());
        assertEquals("uc", user.get("joint_channel_id").getAsString());
        assertEquals("kingdom", user.get("joint_product_id").getAsString());
    }

    @Test
    public void failedOrRefusedLoginAcksFalse() throws Exception {
        activity.Ace_Bind("GameRoot");
        // Event 5 with a message gives a false ack at once, so it is read without waiting.
        Raise(activity.receiver, 5, "cancelled");
        assertFalse(Acks("AceAck_Login").get(0).get("login_success").getAsBoolean());
        // Event 4 with an empty sid goes to the verify server, so its ack arrives later and Until
        // waits for a second ack.
        Raise(activity.receiver, 4, ""); // the verify server refuses an empty sid
        JsonObject ack = Looping.Until(() -> Acks("AceAck_Login").size() > 1 ? Acks("AceAck_Login").get(1) : null);
        assertFalse(ack.get("login_success").getAsBoolean());
        // No user id is kept after a refused login.
        assertNull(UserId());
    }

    @Test
    public void logoutAcksAndLogsInAgain() {
        activity.Ace_Bind("GameRoot");
        // A successful logout is followed by a new login, whose ack this test also waits for.
        activity.Ace_Logout("lp");
        JsonObject ack = Looping.Until(() -> Acks("AceAck_Logout").isEmpty() ? null : Acks("AceAck_Logout").get(0));
        assertTrue(ack.get("logout_success").getAsBoolean());
        assertEquals("lp", ack.get("custom_params").getAsString());
        assertTrue(Looping.Until(() -> Acks("AceAck_Login").isEmpty() ? null : Acks("AceAck_Login").get(0))
                .get("login_success").getAsBoolean());
    }

    /** A channel without logout; the app start allows only this simple name. */
    public static class NoLogout {
        /**
         * Overrides only IsChannelSupportLogout, so logout takes the path for a channel that does
         * not support it.
         */
        public static class MainActivity extends com.telvetro.product.uc.MainActivity {
            @Override protected boolean IsChannelSupportLogout() {
                return false;
            }
        }
    }

    @Test
    public void logoutFromUnitysThreadWithoutChannelLogoutAcksFalseAndToasts() throws Exception {
        ActivityController<NoLogout.MainActivity> other = Robolectric.buildActivity(NoLogout.MainActivity.class).setup();
        try {
            other.get().Ace_Bind("GameRoot");
            Thread unity = new Thread(() -> other.get().Ace_Logout("lp")); // no looper on Unity's thread
            unity.start();
            unity.join();
            // Running the main looper's pending work makes the ack and the toast visible.
            shadowOf(Looper.getMainLooper()).idle();
            JsonObject ack = Acks("AceAck_Logout").get(0);
            assertFalse(ack.get("logout_success").getAsBoolean());
            assertEquals("lp", ack.get("custom_params").getAsString());
            assertEquals(other.get().getString(com.telvetro.acesdk.R.string.ace_main_not_support_logout), ShadowToast.getTextOfLatestToast());
        } finally {
            other.destroy();
        }
    }

    @Test
    public void exitAcksFinishesAndForgetsTheUser() throws Exception {
        activity.Ace_Bind("GameRoot");
        Login("cp1");
        assertNotNull(UserId());
        // Exit acks success, reports that the channel shows its own exit dialog, finishes the
        // activity and clears the user id.
        activity.Ace_Exit();
        JsonObject ack = Looping.Until(() -> Acks("AceAck_Exit").isEmpty() ? null : Acks("AceAck_Exit").get(0));
        assertTrue(ack.get("exit_success").getAsBoolean());
        assertTrue(ack.get("channel_support_exit_dialog").getAsBoolean());
        assertTrue(activity.isFinishing());
        assertNull(UserId());
    }

    @Test
    public void payAfterLoginSendsSignedParamsAndAcksUnpaid() throws Exception {
        // The domain must be set before paying, because the notifyUrl is built from it.
        SetUpDomain();
        activity.Ace_Bind("GameRoot");
        String uid = Login("cp1").getAsJsonObject("userinfo").get("channel_user_id").getAsString();
        // A price of 600 is sent as amount "6", which is divided by 100; the ack says unpaid
        // because the SDK's answer is not a payment.
        activity.Ace_Pay("gem_6", 600, "Gems", 1, "order-1", "unused");
        JsonObject ack = Looping.Until(() -> Acks("AceAck_Pay").isEmpty() ? null : Acks("AceAck_Pay").get(0));
        assertFalse(ack.get("pay_success").getAsBoolean());
        assertEquals("gem_6", ack.get("fancy_id").getAsString());

        Map<String, String> expected = new HashMap<>();
        expected.put("callbackInfo", "order-1");
        expected.put("notifyUrl", "http://127.0.0.1:18480/logic/jt/uc/kingdom");
        expected.put("amount", "6");
        expected.put("cpOrderId", "order-1");
        expected.put("accountId", uid);
        expected.put("signType", "MD5");
        // The sign is computed over the other parameters with the same SignUtil and app_key, then
        // added, so the whole logged map must match.
        String sign = SignUtil.sign(expected, AceMdc.CpConfig(CpConfig.class).app_key);
        expected.put("sign", sign);
        assertEquals(expected, SdkParams("pay(): "));
    }

    @Test
    public void payBeforeLoginSendsNothingAndAcksFalse_ACreatedOrderAcksTrue() throws Exception {
        activity.Ace_Bind("GameRoot");
        // Before login nothing reaches the SDK, and the false ack comes at once.
        activity.Ace_Pay("gem_6", 600, "Gems", 1, "order-1", "unused");
        assertNull(SdkLog("pay(): "));
        JsonObject ack = Acks("AceAck_Pay").get(0);
        assertFalse(ack.get("pay_success").getAsBoolean());
        assertEquals("gem_6", ack.get("fancy_id").getAsString());

        SetUpDomain();
        Login("cp1");
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(activity.payReceiver); // the stand-in's unpaid answer goes unheard
        activity.Ace_Pay("gem_7", 700, "Gems", 1, "order-2", "unused");
        // Event 7 with an OrderInfo is a created order; its ack is read without waiting, so it is
        // sent during the call.
        Raise(activity.payReceiver, 7, new OrderInfo("o1", 7f, 1, "alipay"));
        ack = Acks("AceAck_Pay").get(1);
        assertTrue(ack.get("pay_success").getAsBoolean());
        assertEquals("gem_7", ack.get("fancy_id").getAsString());
    }

    @Test
    public void roleDataGoesToTheChannelWithANonNumericIdHashed() {
        // "r-abc" is not numeric, so roleId is its String.hashCode; 1700000000123 ms becomes
        // roleCTime "1700000000" in seconds; the last three arguments are not in the map.
        activity.Ace_SubmitRoleData("enterServer", "r-abc", "Hero", 1700000000123L, 12, 3, "S3", 100, 2, "Union");
        Map<String, String> expected = new HashMap<>();
        expected.put("roleId", String.valueOf("r-abc".hashCode()));
        expected.put("roleName", "Hero");
        expected.put("roleLevel", "12");
        expected.put("roleCTime", "1700000000");
        expected.put("zoneId", "3");
        expected.put("zoneName", "S3");
        assertEquals(expected, SdkParams("submitRoleData(): "));
    }

    @Test
    public void thisChannelGivesNoPriceList() {
        // Whatever list is prepared, this channel returns no price list.
        activity.Ace_PrepareFancyShowInfoMap("[\"a\"]");
        assertNull(activity.Ace_GetFancyShowInfoJsonArraySrc());
    }

    /** Back down and up as the window dispatches them; true when the activity went on to finish. */
    private boolean Back() {
        // Goes through dispatchKeyEvent as the window would, so the activity's own back handling
        // decides whether to finish.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return activity.isFinishing();
    }

    /** The Domain record that the strap loader reads before MainActivity; the pay callback URL comes from it. */
    private static void SetUpDomain() throws Exception {
        // Reads domain_injection.json from the server's default data folder, not from a per-test
        // copy.
        LowSdkEnvir.Domain.SetUp(new String(Files.readAllBytes(
                new File(GameServer.DEFAULT_DATA_DIR, "data/v1/d1/domain_injection.json").toPath()), StandardCharsets.UTF_8));
    }

    private long PlayerBackKeys() {
        // The trailing comma keeps a longer key code that starts with the same digits from
        // matching.
        return ShadowLog.getLogsForTag("UnityPlayer").stream()
                .filter(log -> log.msg.startsWith("injectEvent(")
                        && log.msg.contains("keyCode=" + KeyEvent.KEYCODE_BACK + ","))
                .count();
    }

    private JsonObject Login(String strCustomParams) {
        activity.Ace_Login(strCustomParams);
        // Waits for the first login ack only, so it is meant for the first login in a test.
        return Looping.Until(() -> Acks("AceAck_Login").isEmpty() ? null : Acks("AceAck_Login").get(0));
    }

    private String UserId() throws Exception {
        // getChannelUserId is private in the base class, so it is reached by reflection.
        Method m = AceMainActivityAbstract.class.getDeclaredMethod("getChannelUserId");
        m.setAccessible(true);
        return (String) m.invoke(activity);
    }

    /** Raises a channel event as the SDK would: the receiver's private @Subscribe(event = N) method. */
    private static void Raise(Object receiver, int event, Object... args) throws Exception {
        // getDeclaredMethods covers only the receiver's own class; the first method whose event
        // matches is invoked with args, and none matching throws.
        for (Method m : receiver.getClass().getDeclaredMethods()) {
            Subscribe sub = m.getAnnotation(Subscribe.class);
            if (null != sub && sub.event() == event) {
                m.setAccessible(true);
                m.invoke(receiver, args);
                return;
            }
        }
        throw new AssertionError("no @Subscribe(event = " + event + ")");
    }

    private static List<JsonObject> Acks(String strMethod) {
        // Everything after this mark to the end of the log line is taken as the ack's JSON.
        String mark = "obj=GameRoot method=" + strMethod + " msg=";
        List<JsonObject> acks = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            int i = item.msg.indexOf(mark);
            if (i >= 0) acks.add(JsonParser.parseString(item.msg.substring(i + mark.length())).getAsJsonObject());
        }
        return acks;
    }

    /** The rest of the channel stand-in's first log line that starts with the prefix. */
    private static String SdkLog(String strPrefix) {
        // Only the first matching line counts; null when no line starts with the prefix.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UCGameSdk")) {
            if (item.msg.startsWith(strPrefix)) return item.msg.substring(strPrefix.length());
        }
        return null;
    }

    /** The SDKParams map the stand-in logged ("{k=v, k=v}" then, for pay, " -> ..."). */
    private static Map<String, String> SdkParams(String strPrefix) {
        String s = SdkLog(strPrefix);
        Map<String, String> map = new HashMap<>();
        // The text between the opening brace and the first '}' is split on ", ", and each pair at
        // its first '=', so "{a=1, b=x=y} -> ..." gives a→1 and b→x=y.
        for (String kv : s.substring(1, s.indexOf('}')).split(", ")) {
            map.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        return map;
    }
}
