/*
 * Runs the hot-update step against a local GameServer that serves a fresh copy of the data folder,
 * and each test rewrites that copy's hot_update.json to pick the branch it checks. setUp copies
 * the folder and starts the server before every test, and tearDown stops it. One test goes through
 * SplashActivity and reads the redirect dialog and the started activity. The others call
 * TryUpdate, which sets up the helper with a listener that ignores everything and blocks until the
 * halt reason arrives through TryAsyncUpdate's callback. The server's request log shows which URLs
 * the update fetched.
 */
package com.telvetro.hotupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import com.telvetro.ace.AceUtils;
import com.telvetro.jean.Md5Helper;
import com.telvetro.product.uc.SplashActivity;
import com.telvetro.stubs.GameServer;
import com.telvetro.testing.DataFolders;
import com.telvetro.testing.Looping;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The app hot update (S5 of the strap loader), answers from the data folder's hot_update.json. */
@RunWith(RobolectricTestRunner.class)
public class HotUpdateHelperTest {
    /**
     * Same host and port as the logic URL, so the server answers it from data/apk/app.apk, which
     * AnswerApk writes.
     */
    private static final String APK_URL = "http://127.0.0.1:18480/apk/app.apk";
    private final GameServer gameServer = new GameServer();
    private final Application app = RuntimeEnvironment.getApplication();
    private File data;

    @Before
    public void setUp() throws Exception {
        // A new copy per test keeps one test's hot_update.json and apk from reaching the next.
        data = DataFolders.Copy();
        gameServer.start(data);
    }

    @After
    public void tearDown() {
        gameServer.stop();
    }

    /**
     * The fields text is pasted raw after the package name, so it must start with a comma:
     * ",\"channel_update\":true" yields
     * {"result":true,"target_version_code":2,"target_package_name":"pkg","channel_update":true}.
     */
    private void Answer(String strPackage, String fields) throws Exception {
        Files.writeString(new File(data, "hot_update.json").toPath(),
                "{\"result\":true,\"target_version_code\":2,\"target_package_name\":\"" + strPackage + "\"" + fields + "}");
    }

    private String TryUpdate() throws Exception {
        return TryUpdate("http://127.0.0.1:18480/logic");
    }

    /** The halt reason of a direct run, as the strap loader starts it. */
    private String TryUpdate(String strLogicUrl) throws Exception {
        CompletableFuture<String> reason = new CompletableFuture<>();
        // The helper is built with the logic URL under test and the "UC" channel name, whose text
        // appears in the channel-update halt, and is then started through Self().
        HotUpdateHelper.New(app, "aceFileProvider", "UC", "dev-1", strLogicUrl, new HotUpdateHelper.IListener() {
            @Override public void Log(String str) { }
            @Override public void LogException(Exception e) { }
            @Override public void ReportUrlRetry(int times) { }
            @Override public void ReportProgress(long total, long current) { }
        });
        // The callback completes the future with the halt reason; a CompletableFuture keeps only
        // the first value it is given.
        HotUpdateHelper.Self().TryAsyncUpdate(reason::complete);
        // The limit has to be longer than the 30 s that the backup URL waits before it retries in
        // the bad-md5 case.
        return reason.get(60, TimeUnit.SECONDS);
    }

    @Test
    public void installedTargetPackageIsStartedAndTheSplashHalts() throws Exception {
        // The answer names a package other than the app's own, so the update redirects instead of
        // downloading.
        String other = "com.telvetro.kingdom.other";
        Answer(other, "");
        PackageInfo info = new PackageInfo();
        info.packageName = other;
        // Installing the package and giving it a launcher activity lets a MAIN/LAUNCHER intent set
        // to that package resolve, so the splash can start it.
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = other;
        launcher.activityInfo.name = other + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(other), launcher);

        AceUtils.SetSharedPrefs_WithDes("PRIVACY_AGREE_OK", "true");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = Looping.Until(ShadowAlertDialog::getLatestAlertDialog);

        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.startsWith(app.getString(R.string.hotupdate_redirected)) && message.contains(other));
        assertEquals(other, shadowOf(splash).getNextStartedActivity().getComponent().getPackageName());
        // The redirect halts before any /HotSo/ download is requested.
        assertFalse(gameServer.getRequests().stream().anyMatch(r -> r.path.contains("/HotSo/")));
    }

    @Test
    public void aFailedCheckHaltsWithItsText() throws Exception {
        assertEquals(app.getString(R.string.hotupdate_check_failed), TryUpdate("http://127.0.0.1:18480/no-logic")); // answered 404
    }

    @Test
    public void channelUpdateHaltsWithItsText() throws Exception {
        // The target is the app's own package, so there is no redirect, and channel_update chooses
        // the text that sends players to the channel.
        Answer(app.getPackageName(), ",\"channel_update\":true");
        assertEquals("Please update the game from UC.", TryUpdate());
    }

    /** Serves "apk body" at APK_URL (also the backup URL) and answers an update with that md5. */
    private void AnswerApk(String md5) throws Exception {
        Files.createDirectories(new File(data, "apk").toPath());
        Files.writeString(new File(data, "apk/app.apk").toPath(), "apk body");
        // The main and backup URLs are the same file, so each download attempt can be counted by
        // its path.
        Answer(app.getPackageName(), ",\"md5\":\"" + md5 + "\",\"url\":\"" + APK_URL + "\",\"url_bk\":\"" + APK_URL + "\"");
    }

    @Test
    public void apkWithBadMd5IsNotInstalled() throws Exception {
        // This md5 does not match the served body, so every download fails its check.
        AnswerApk("00000000000000000000000000000000");
        // the main URL, then the backup URL twice (its retry waits 30 s)
        assertTrue(TryUpdate().startsWith(app.getString(R.string.hotupdate_if_not_install_ok)));
        // One request to the main URL and two to the backup URL make 3.
        assertEquals(3, gameServer.getRequests().stream().filter(r -> r.path.equals("/apk/app.apk")).count());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void apkWithTrueMd5IsOfferedForInstall() throws Exception {
        // The md5 is taken from the same bytes that are served, so the download passes its check.
        AnswerApk(Md5Helper.md5("apk body".getBytes()));
        assertTrue(TryUpdate().startsWith(app.getString(R.string.hotupdate_if_not_install_ok)));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent points at a content URI whose authority ends in the "aceFileProvider"
        // name passed to New, so the installer can read the downloaded file through that provider.
        assertTrue(install.getDataString(), install.getDataString().startsWith("content://com.telvetro.kingdom.aligames.aceFileProvider/"));
        assertTrue(install.getDataString().endsWith("/app.apk"));
    }
}
