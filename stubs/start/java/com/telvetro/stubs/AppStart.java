// The start (stands for a device running the app): starts the stand-in servers, runs the LAUNCHER activity under
// Robolectric, taps Agree on the privacy dialog (a first start), waits for MainActivity, then makes Unity's first
// calls (Ace_Bind, LowSdk_InitSdk, Ace_Login), prints the log and passes only when the login ack arrived.
package com.telvetro.stubs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.telvetro.ace.AceMdc;
import com.telvetro.product.uc.CpConfig;
import com.telvetro.product.uc.MainActivity;
import com.telvetro.product.uc.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppStart {
    private static final long TIMEOUT_MS = 60_000;
    private static final String ACK_LOGIN_MARK = "method=AceAck_Login msg=";

    static {
        ShadowLog.stream = System.out;
    }

    @Test
    public void start() throws Exception {
        GameServer gameServer = new GameServer();
        VerifyServer verifyServer = new VerifyServer(AceMdc.CpConfig(CpConfig.class).app_key);
        gameServer.start(GameServer.DEFAULT_DATA_DIR);
        verifyServer.start();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

            AlertDialog privacyDialog = IdleUntil(ShadowAlertDialog::getLatestAlertDialog);
            assertNotNull("no privacy dialog", privacyDialog);
            privacyDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            // Android 13 and later answer a WRITE_EXTERNAL_STORAGE request at once, denied, with no dialog.
            ShadowActivity.PermissionsRequest request = IdleUntil(() -> shadowOf(splash).getLastRequestedPermission());
            assertNotNull("no permission request", request);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_DENIED});

            Intent mainIntent = IdleUntil(() -> {
                Intent next = shadowOf(splash).getNextStartedActivity();
                return (null != next && null != next.getComponent()
                        && MainActivity.class.getName().equals(next.getComponent().getClassName())) ? next : null;
            });
            assertNotNull("MainActivity was not started", mainIntent);

            MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
            main.Ace_Bind("GameRoot");
            System.out.println("[AppStart] LowSdk_InitSdk(): " + main.LowSdk_InitSdk());
            main.Ace_Login("first");

            String ackLogin = IdleUntil(() -> {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
                    int i = item.msg.indexOf(ACK_LOGIN_MARK);
                    if (i >= 0) return item.msg.substring(i + ACK_LOGIN_MARK.length());
                }
                return null;
            });
            assertNotNull("no AceAck_Login", ackLogin);
            assertTrue("login failed: " + ackLogin,
                    JsonParser.parseString(ackLogin).getAsJsonObject().get("login_success").getAsBoolean());
            System.out.println("[AppStart] login ack: " + ackLogin);
        } finally {
            verifyServer.stop();
            gameServer.stop();
        }
    }

    /** Runs the main looper until the supplier gives a value or the time is up (then null). */
    private static <T> T IdleUntil(Supplier<T> supplier) throws InterruptedException {
        long lEnd = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < lEnd) {
            // The main looper's clock moves with the real one, so delayed messages come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T t = supplier.get();
            if (null != t) return t;
            Thread.sleep(50);
        }
        return null;
    }
}
