/*
 * Robolectric tests of the splash's storage-permission step, run after privacy has been agreed.
 * Each test fakes an earlier forward, so going on shows up as MainActivity started with no strap
 * loader run. The stored time of the last failed request decides whether the user is asked: a
 * recent failure skips the request, and an older one asks again. A grant stores "0", and a denial
 * or an interrupted request stores the current time. One test covers the must-grab settings
 * dialog, and one covers OptionalPermissionUtils directly.
 */
package com.telvetro.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;

import com.telvetro.testing.Statics;
import com.telvetro.acesdk.R;
import com.telvetro.jean.android.OptionalPermissionUtils;
import com.telvetro.product.uc.SplashActivity;
import com.telvetro.stubs.GameServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The splash's storage permission step (privacy already agreed). */
@RunWith(RobolectricTestRunner.class)
public class SplashPermissionTest {
    /**
     * Time of the last failed storage request in milliseconds, stored as a string; "0" after a
     * grant and absent if never asked.
     */
    private static final String FAIL_KEY = "LAST_GRAB_PERMISSION_FAIL_TSMS";
    private static final GameServer gameServer = new GameServer();

    @BeforeClass public static void startServer() throws Exception { gameServer.start(); }
    @AfterClass public static void stopServer() { gameServer.stop(); }

    @Before
    public void agreedInALaterSplash() throws Exception {
        Statics.UseThisTestsApp();
        // So "goes on" shows as MainActivity started.
        LauncherTesting.ForwardedBefore();
        AceUtils.SetSharedPrefs_WithDes("PRIVACY_AGREE_OK", "true");
    }

    /**
     * Checks that the pending request is for WRITE_EXTERNAL_STORAGE and answers it with a single
     * result.
     */
    private static void Answer(SplashActivity splash, int iResult) {
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {iResult});
    }

    @Test
    public void insideTheRetryIntervalTheUserIsNotAsked() {
        // A failure one minute ago is inside the retry interval: there is no request, the splash
        // goes on, and the stored time stays unchanged.
        String strFailTsms = String.valueOf(System.currentTimeMillis() - 60_000);
        AceUtils.SetSharedPrefs_WithDes(FAIL_KEY, strFailTsms);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertTrue(LauncherTesting.StartedMain(splash));
        assertEquals(strFailTsms, AceUtils.GetSharedPrefs_WithDes(FAIL_KEY));
    }

    @Test
    public void outOfTheIntervalItAsksAndAGrantClearsTheFailTime() {
        // An hour-old failure is outside the interval, so the request is made and forwarding waits
        // for the answer.
        AceUtils.SetSharedPrefs_WithDes(FAIL_KEY, String.valueOf(System.currentTimeMillis() - 3_600_000));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(!LauncherTesting.StartedMain(splash));
        Answer(splash, PackageManager.PERMISSION_GRANTED);
        // A grant overwrites the fail time with "0" and then goes on.
        assertEquals("0", AceUtils.GetSharedPrefs_WithDes(FAIL_KEY));
        assertTrue(LauncherTesting.StartedMain(splash));
    }

    @Test
    public void anInterruptedRequestCountsAsADenialAndGoesOn() {
        AceUtils.SetSharedPrefs_WithDes(FAIL_KEY, String.valueOf(System.currentTimeMillis() - 3_600_000));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Empty arrays stand for an interrupted request; it is taken as a denial, storing the
        // current time, and the splash goes on.
        splash.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertTrue(System.currentTimeMillis() - Long.parseLong(AceUtils.GetSharedPrefs_WithDes(FAIL_KEY)) < 60_000);
        assertTrue(LauncherTesting.StartedMain(splash));
    }

    @Test
    public void anInterruptedOptionalRequestIsAnsweredAsNotGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> answers = new ArrayList<>();
        // The listener records each answer as "code permission result".
        OptionalPermissionUtils optional = new OptionalPermissionUtils(activity,
                (iRequestCode, strPermission, bResult) -> answers.add(iRequestCode + " " + strPermission + " " + bResult));
        optional.TryGrabPermission(7, Manifest.permission.CAMERA);
        // For the interrupted request, the listener gets the request code, a null permission and
        // false.
        optional.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertEquals(List.of("7 null false"), answers);
    }

    @Test
    public void mustGrabDenialShowsTheSettingsDialogWithoutRefuse() {
        // The shared config is switched to must-grab and set back to 0 in finally, so other tests
        // keep the non-blocking path.
        AceMdc.C().must_grab_permission_at_splash_activity = 1;
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Answer(splash, PackageManager.PERMISSION_DENIED);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            // A denial shows the settings dialog with the must message, no neutral (refuse)
            // button, and no forward.
            assertTrue(shadowOf(dialog).getMessage().toString()
                    .startsWith(splash.getString(R.string.ace_splash_permission_dialog_must_message)));
            assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
            assertTrue(!LauncherTesting.StartedMain(splash));
        } finally {
            AceMdc.C().must_grab_permission_at_splash_activity = 0;
        }
    }

    @Test
    public void aHeldPermissionSkipsTheStep() {
        // A permission already held skips the request, and no fail time is written: the key stays
        // null, not "0".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertTrue(LauncherTesting.StartedMain(splash));
        assertNull(AceUtils.GetSharedPrefs_WithDes(FAIL_KEY));
    }
}
