// The start (stands for a device running the app): starts the stand-in servers, runs the LAUNCHER activity under
// Robolectric, taps Agree on the privacy dialog (a first start), waits for MainActivity, then makes Unity's first
// calls (Ace_Bind, LowSdk_InitSdk, Ace_Login), prints the log and passes only when the login ack arrived.
package com.telvetro.stubs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.gson.JsonParser;
import com.telvetro.ace.AceMdc;
import com.telvetro.product.uc.CpConfig;
import com.telvetro.product.uc.MainActivity;
import com.telvetro.product.uc.SplashActivity;
import com.telvetro.testing.Looping;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;


@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppStart {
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

            AlertDialog privacyDialog = Looping.Until(ShadowAlertDialog::getLatestAlertDialog);
            privacyDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            // Android 13 and later answer a WRITE_EXTERNAL_STORAGE request at once, denied, with no dialog.
            ShadowActivity.PermissionsRequest request = Looping.Until(() -> shadowOf(splash).getLastRequestedPermission());
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_DENIED});

            Intent mainIntent = Looping.Until(() -> {
                Intent next = shadowOf(splash).getNextStartedActivity();
                return (null != next && null != next.getComponent()
                        && MainActivity.class.getName().equals(next.getComponent().getClassName())) ? next : null;
            });

            // Robolectric records the activity Splash started instead of launching it, so
            // MainActivity is built here from that intent, as the system would do on a device.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
            main.Ace_Bind("GameRoot");
            System.out.println("[AppStart] LowSdk_InitSdk(): " + main.LowSdk_InitSdk());
            main.Ace_Login("first");

            String ackLogin = Looping.Until(() -> {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
                    int i = item.msg.indexOf(ACK_LOGIN_MARK);
                    if (i >= 0) return item.msg.substring(i + ACK_LOGIN_MARK.length());
                }
                return null;
            });
            assertTrue("login failed: " + ackLogin,
                    JsonParser.parseString(ackLogin).getAsJsonObject().get("login_success").getAsBoolean());
            System.out.println("[AppStart] login ack: " + ackLogin);
        } finally {
            verifyServer.stop();
            gameServer.stop();
        }
    }
}
