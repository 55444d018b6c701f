/*
 * Robolectric tests of the strap loader shown inside the splash, with privacy agreed and storage
 * already granted. Each test starts its own stub server on a fresh copy of the data files, so it
 * can edit maintenance flags or device-message replies. StartSplash waits for the loader's views
 * and keeps them, and assertions then read from those views after the splash has removed the
 * loader. Tests wait for the forward to MainActivity by polling started intents. Teardown resets
 * the forward flag and GM mode, so the next test runs the loader again.
 */
package com.telvetro.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telvetro.acesdk.R;
import com.telvetro.lowsdk.LowSdkEnvir;
import com.telvetro.lowsdk.LowSdkStrapSlnHelper;
import com.telvetro.product.uc.MainActivity;
import com.telvetro.product.uc.SplashActivity;
import com.telvetro.stubs.GameServer;
import com.telvetro.support.DeviceHelper;
import com.telvetro.support.TempActiveHelper;
import com.telvetro.testing.DataFolders;
import com.telvetro.testing.Looping;
import com.telvetro.testing.Statics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The strap loader inside the splash, from S6 (privacy agreed, storage granted). */
@RunWith(RobolectricTestRunner.class)
public class StrapLoaderFragmentTest {
    /**
     * A server per instance, started on this test's own data copy in setUp.
     */
    private final GameServer gameServer = new GameServer();
    private File data;
    private ActivityController<SplashActivity> controller;
    private SplashActivity splash;
    private View loaderView; // the strap loader's views, kept: the splash removes the loader when it is over

    @Before
    public void setUp() throws Exception {
        // A copy the test may edit without touching the shared default data.
        data = DataFolders.Copy();
        gameServer.start(data);
    }

    @After
    public void tearDown() throws Exception {
        gameServer.stop();
        // the splash of an earlier test forwarded; this process must run the loader again
        Statics.Set(AceSplashActivityAbstract.class, "bHasStartForwardActivity", false);
        LowSdkStrapSlnHelper.SaveGmMode(false); // a GM mode test leaves it off
    }

    /**
     * Looping.Until waits until the version text exists, then keeps its parent, the loader's view.
     */
    private void StartSplash() {
        AceUtils.SetSharedPrefs_WithDes("PRIVACY_AGREE_OK", "true");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(SplashActivity.class).setup();
        splash = controller.get();
        loaderView = Looping.Until(() -> {
            View tv = splash.findViewById(R.id.strap_loader_tvVersion);
            return null == tv ? null : (View) tv.getParent();
        });
    }

    /** Starts the splash with domain d1 under maintenance; the maintenance text, once shown. */
    private TextView StartSplashInMaintenance() throws Exception {
        // Flips maintenance_flag from 0 to 1 in domain d1's file before the loader reads it.
        File var = new File(data, "data/v1/d1/maintenance_variable.json");
        Files.writeString(var.toPath(), Files.readString(var.toPath()).replace("\"maintenance_flag\":0", "\"maintenance_flag\":1"));
        StartSplash();
        TextView tvMaintenance = Text(R.id.strap_loader_tvMaintenanceMessage);
        // The text becomes visible only once the loader has read the flag, so it is polled.
        Looping.Until(() -> View.VISIBLE == tvMaintenance.getVisibility());
        return tvMaintenance;
    }

    /**
     * Polling takes started intents off the queue one by one, so any intent to be checked must be
     * taken before this call.
     */
    private void UntilMainStarted() {
        Looping.Until(() -> {
            Intent next = shadowOf(splash).getNextStartedActivity();
            return null != next && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    /**
     * Matches by path only, whatever the method.
     */
    private boolean Requested(String path) {
        return gameServer.getRequests().stream().anyMatch(r -> r.path.equals(path));
    }

    /**
     * Searches the kept loader view, so it still works after the loader is removed.
     */
    private TextView Text(int id) {
        return loaderView.findViewById(id);
    }

    @Test
    public void unlistedDomainGivesWayToDefault_GuestButtonAndDeviceMsgThenMain() throws Exception {
        // Domain d9 is not listed, so the loader falls back to d1: d1's file is requested and d9's
        // never is.
        AceUtils.SetSharedPrefs_WithDes(AceSplashActivityAbstract.EnSharedPrefsKey.SELECTED_DOMAIN_ENTRY.toString(), "d9");
        // The reply's formerTempActiveId and reviewSpyFlag are stored by the loader, as the
        // asserts at the end check.
        Files.writeString(new File(data, "device_msg.json").toPath(),
                "{\"ret\":0,\"formerTempActiveId\":\"former-7\",\"reviewSpyFlag\":true}");
        StartSplash();
        View btnGuestCs = loaderView.findViewById(R.id.strap_loader_btnGuestCs);
        Looping.Until(() -> View.VISIBLE == btnGuestCs.getVisibility());
        btnGuestCs.performClick();
        // The guest button opens the forum list in the browser; it is taken before
        // UntilMainStarted consumes intents.
        Intent browse = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://127.0.0.1:18480/bbs/forum.php?forumlist=1", browse.getDataString());
        UntilMainStarted();

        assertTrue(Requested("/data/v1/d1/maintenance_variable.json"));
        assertFalse(Requested("/data/v1/d9/maintenance_variable.json"));
        assertEquals(DeviceHelper.GetDeviceId(), Text(R.id.strap_loader_tvLowSdkDeviceId).getText().toString());
        assertEquals("former-7", TempActiveHelper.GetTempActiveId());
        assertTrue(LowSdkStrapSlnHelper.IsReviewSpyFlag());
        // The version text shows a from-and-to pair joined by " -> ".
        assertEquals("1.1.0.1 -> 1.1.0.2", Text(R.id.strap_loader_tvVersion).getText().toString());
    }

    @Test
    public void maintenanceShowsItsTextAndWaits_GmModePassesOnTheRecheck() throws Exception {
        TextView tvMaintenance = StartSplashInMaintenance();
        // During maintenance the loader shows the text and stops before fetching
        // domain_injection.json.
        assertEquals("The server is under maintenance. Please try again later.", tvMaintenance.getText().toString());
        assertFalse(Requested("/data/v1/d1/domain_injection.json"));

        // GM mode is set during the wait; idling 60 s runs the recheck, which passes, and the
        // start continues to the injection fetch.
        LowSdkStrapSlnHelper.SaveGmMode(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        UntilMainStarted();
        assertTrue(Requested("/data/v1/d1/domain_injection.json"));
    }

    @Test
    public void aMaintenanceRecheckAfterTheSplashIsGoneEndsQuietly() throws Exception {
        TextView tvMaintenance = StartSplashInMaintenance();
        // Collects uncaught exceptions from any thread while the recheck runs after the splash is
        // destroyed.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> uncaught.add(ex));
        try {
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            // The second maintenance fetch is the recheck; its answer must not throw anywhere.
            Looping.Until(() -> 2 == gameServer.getRequests().stream()
                    .filter(r -> r.path.equals("/data/v1/d1/maintenance_variable.json")).count());
            Thread.sleep(1000); // the answer is handled on the request's thread
            assertEquals(List.of(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void aFailedDeviceMsgStillEndsInMain() throws Exception {
        Files.writeString(new File(data, "device_msg.json").toPath(), "[]"); // no ack that the app can read
        StartSplash();
        UntilMainStarted();
        // The request was made, and its unreadable answer still lets the start reach MainActivity.
        assertTrue(Requested("/logic/ReqDeviceMsg"));
    }

    @Test
    public void guestButtonStaysHiddenWhenDisabled() {
        // With the channel's DisableGuestCs set to 1, the button stays INVISIBLE all the way to
        // MainActivity.
        LowSdkEnvir.Channel.getRec().DisableGuestCs = 1;
        StartSplash();
        UntilMainStarted();
        assertEquals(View.INVISIBLE, loaderView.findViewById(R.id.strap_loader_btnGuestCs).getVisibility());
    }
}
