/*
 * Robolectric tests of the launcher splash from start to MainActivity: its privacy dialog's three
 * buttons, the handler loop behind it, and the debug console. A stub game server records requests;
 * they are cleared before each test, so Posted sees only that test's calls. Asynchronous steps are
 * awaited with Looping.Until or by idling the main looper. One test catches System.exit through a
 * temporary security manager. The console tests check the values saved under lowsdk_prefs and
 * reset the strap helper's static caches around direct saves.
 */
package com.telvetro.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telvetro.testing.Statics;
import com.telvetro.acesdk.R;
import com.telvetro.jean.android.SharedPrefsHelper;
import com.telvetro.lowsdk.LowSdkStrapSlnHelper;
import com.telvetro.product.uc.SplashActivity;
import com.telvetro.stubs.GameServer;
import com.telvetro.support.ClubHelper;
import com.telvetro.testing.Looping;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.TreeMap;

/** The launcher from its start to MainActivity, its privacy dialog and the debug console. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * A single stub server is shared by all tests in the class; the per-test clear keeps request
     * checks local.
     */
    private static final GameServer gameServer = new GameServer();

    @BeforeClass public static void startServer() throws Exception { gameServer.start(); }
    @AfterClass public static void stopServer() { gameServer.stop(); }
    @Before
    public void clearRequests() throws Exception {
        gameServer.clearRequests();
        Statics.UseThisTestsApp();
    }

    /**
     * True only when the stub recorded a POST to exactly this path.
     */
    private static boolean Posted(String strPath) {
        return gameServer.getRequests().stream().anyMatch(r -> "POST".equals(r.method) && strPath.equals(r.path));
    }

    /**
     * Robolectric's latest AlertDialog; null when none was shown in this test, which the skip
     * tests rely on.
     */
    private static AlertDialog PrivacyDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void agreeRunsTheStartToMainActivityAndBackGoesHome() {
        // No agreement is stored yet, so the privacy dialog is showing.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Back does not finish the splash: it starts the home screen and toasts that the splash
        // keeps running in the background.
        splash.onBackPressed();
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(splash.getString(R.string.ace_splash_running_in_bg), ShadowToast.getTextOfLatestToast());

        // Agree; the storage request arrives later on the main looper, so Looping.Until polls for
        // it before it is answered as denied.
        PrivacyDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowActivity.PermissionsRequest request = Looping.Until(() -> shadowOf(splash).getLastRequestedPermission());
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // Forwarding is asynchronous; the temp-active and device-message POSTs must have been made
        // by the time MainActivity starts.
        Looping.Until(() -> LauncherTesting.StartedMain(splash));
        assertTrue(Posted("/port-forward/d1/ReqTempActive"));
        assertTrue(Posted("/logic/ReqDeviceMsg"));
        // The agreement is stored as the string "true", the same value other tests store to skip
        // the dialog.
        assertEquals("true", AceUtils.GetSharedPrefs_WithDes("PRIVACY_AGREE_OK"));
        // must-grab 0: the denial goes on and its time is stored.
        long lFailTsms = Long.parseLong(AceUtils.GetSharedPrefs_WithDes("LAST_GRAB_PERMISSION_FAIL_TSMS"));
        // The stored fail time must be within the last minute, so it is the time of this denial.
        assertTrue(System.currentTimeMillis() - lFailTsms < 60_000);
    }

    @Test
    public void aSplashDestroyedBeforeForwardingStopsItsLoop() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // mSplashHandler is private in the abstract base class, so it is read by reflection.
        Field field = AceSplashActivityAbstract.class.getDeclaredField("mSplashHandler");
        field.setAccessible(true);
        Handler loop = (Handler) field.get(controller.get());
        assertTrue(loop.hasMessages(1000)); // the loop runs behind the privacy dialog
        // Destroying the splash before any forward must take the pending message 1000 off the
        // handler.
        controller.pause().stop().destroy();
        assertFalse(loop.hasMessages(1000));
    }

    @Test
    public void refuseToastsFinishesAndEndsTheProcess() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Refuse posts the exit; it runs only when the main looper is idled below.
        PrivacyDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Robolectric lets System.exit through, so a security manager (allowed on Java 17) turns it into an exception.
        System.setSecurityManager(new SecurityManager() {
            // Every other check is allowed, so the reset in finally and the test's other calls
            // still pass.
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int iStatus) { throw new SecurityException("exit " + iStatus); }
        });
        try {
            // Idling runs the posted exit, which the manager turns into this exception carrying
            // the status.
            SecurityException e = assertThrows(SecurityException.class, () -> shadowOf(Looper.getMainLooper()).idle());
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The default is restored even on failure, so later tests are not blocked from
            // exiting.
            System.setSecurityManager(null);
        }
        // Before exiting, refusing toasts its tips and finishes the splash.
        assertEquals(splash.getString(R.string.ace_splash_priv_dialog_refuse_tips), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void detailsOpensThePrivacyUrlAndTheDialogComesBack() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // The neutral button opens the privacy details; the started intent is checked after the
        // looper is idled.
        PrivacyDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The privacy page on the local stub, with a numeric t query parameter.
        assertTrue(view.getDataString().matches("http://127\\.0\\.0\\.1:18480/privacy_en\\.html\\?t=\\d+"));
        // The dialog is hidden while the page is open; a pause and resume bring it back.
        assertTrue(!PrivacyDialog().isShowing());
        controller.pause().resume();
        assertTrue(PrivacyDialog().isShowing());
    }

    @Test
    public void aStoredAgreementSkipsTheDialog() {
        // With agreement stored, no dialog is shown and the storage permission is asked at once.
        AceUtils.SetSharedPrefs_WithDes("PRIVACY_AGREE_OK", "true");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(PrivacyDialog());
        assertNotNull(shadowOf(splash).getLastRequestedPermission());
    }

    @Test
    public void consoleStoresItsValuesAndGoesOn() throws Exception {
        // Creating enter_debug.jdb in the external system dir makes the splash open the console
        // first: no dialog and no request yet.
        File dirSystem = new File(ClubHelper.GetSystemDir(ClubHelper.Type.EXTERNAL_STORAGE));
        assertTrue(dirSystem.mkdirs() && new File(dirSystem, "enter_debug.jdb").createNewFile());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PrivacyDialog());
        assertTrue(gameServer.getRequests().isEmpty());

        ((EditText) splash.findViewById(R.id.strap_console_etIndex)).setText("2");
        ((CheckBox) splash.findViewById(R.id.strap_console_cbGmMode)).setChecked(true);
        ((CheckBox) splash.findViewById(R.id.strap_console_cbOverwriteToken)).setChecked(true);
        // Continue saves the three values; the TreeMap sorts the keys, so the string is stable.
        splash.findViewById(R.id.strap_console_btnContinue).performClick();
        assertEquals("{DEBUG_OVER_WRITE_TOKEN=true, DEBUG_WHOISYOURDADDY=true, STRAP_SLN_INDEX=2}",
                new TreeMap<>(SharedPrefsHelper.GetAllSharedPrefs_WithDes("lowsdk_prefs")).toString());
        // After Continue the normal start resumes: a temp-active POST, the privacy dialog (no
        // agreement stored), and the console views removed.
        Looping.Until(() -> Posted("/port-forward/d1/ReqTempActive"));
        assertTrue(PrivacyDialog().isShowing());
        assertNull(splash.findViewById(R.id.strap_console_btnContinue));
    }

    @Test
    public void consoleValuesSavedBeforeAnyReadAreStored() throws Exception {
        // Clearing the three static caches makes the saves below run before any read has filled
        // them.
        String[] caches = {"_iStrapSlnIndexCache", "_bGmModeCache", "_bOverwriteTokenModeCache"};
        for (String strCache : caches) Statics.Set(LowSdkStrapSlnHelper.class, strCache, null);
        try {
            LowSdkStrapSlnHelper.SaveIndex(2);
            LowSdkStrapSlnHelper.SaveGmMode(true);
            LowSdkStrapSlnHelper.SaveOverwriteTokenMode(true);
            // Each save must reach lowsdk_prefs even though no cache was loaded before it.
            assertEquals("{DEBUG_OVER_WRITE_TOKEN=true, DEBUG_WHOISYOURDADDY=true, STRAP_SLN_INDEX=2}",
                    new TreeMap<>(SharedPrefsHelper.GetAllSharedPrefs_WithDes("lowsdk_prefs")).toString());
        } finally {
            for (String strCache : caches) Statics.Set(LowSdkStrapSlnHelper.class, strCache, null); // later tests read their own prefs
        }
    }
}
