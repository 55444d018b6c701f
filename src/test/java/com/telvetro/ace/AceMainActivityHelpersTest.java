/*
 * Robolectric tests that build MainActivity and call its Ace_ helpers the way Unity does. They
 * cover club storage paths chosen by type ordinal, the external-storage permission check and disk
 * statistics as JSON. They also cover encrypted prefs, manifest meta-data, and starting URIs,
 * other apps and APK installs. Each check reads a visible result: a returned value, the raw
 * SharedPreferences contents, or the next intent the activity shadow recorded as started.
 */
package com.telvetro.ace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvetro.jean.android.ApplicationHelper;
import com.telvetro.product.uc.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

/** Storage, prefs and meta-data, other apps, as Unity calls them on MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AceMainActivityHelpersTest {
    private MainActivity main;
    private Application app;

    @Before
    public void setUp() {
        // setup() drives create, start and resume, so the activity is in the state Unity sees; the
        // Application is the one ClubHelper and the prefs helpers read.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = ApplicationHelper.getApp();
    }

    @Test
    public void clubRootByOrdinalPermissionAndDiskStat() {
        String strStorageRoot = Environment.getExternalStorageDirectory() + "/com.telvetro.kingdom.aligames/club";
        assertEquals(app.getFilesDir() + "/club", main.Ace_GetClubRootDir(0));
        assertEquals(app.getExternalFilesDir(null) + "/club", main.Ace_GetClubRootDir(1));
        // Ordinals 0 and 1 give INTERNAL_FILES and EXTERNAL_FILES; 2, and the out-of-range -1 and
        // 3 as well, give the EXTERNAL_STORAGE root.
        assertEquals(strStorageRoot, main.Ace_GetClubRootDir(2));
        assertEquals(strStorageRoot, main.Ace_GetClubRootDir(-1));
        assertEquals(strStorageRoot, main.Ace_GetClubRootDir(3));

        // The check is false before the grant, so the test runs at Android 6 or later, where
        // WRITE_EXTERNAL_STORAGE must be held.
        assertFalse(main.Ace_IsClubPermissionFree());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(main.Ace_IsClubPermissionFree());

        ShadowStatFs.registerStats("/game", 1024 * 1024, 512 * 1024, 384); // blocks of 4096 bytes
        JsonObject stat = JsonParser.parseString(main.Ace_GetDiskStat("/game")).getAsJsonObject();
        assertEquals("/game", stat.get("path").getAsString());
        // Sizes use 1024-based units: 1048576 blocks × 4096 is 4 GiB, shown as " 4.00 GB", and
        // 524288 blocks give 2 GB. The 384 available blocks come to 1572864 bytes, below a GB, so
        // they show as " 1.50 MB". String.format builds the expected text in the test's locale.
        assertEquals(String.format(" %.2f GB", 4f), stat.get("total_size").getAsString());
        assertEquals(String.format(" %.2f GB", 2f), stat.get("free_size").getAsString());
        assertEquals(String.format(" %.2f MB", 1.5f), stat.get("available_size").getAsString());
    }

    @Test
    public void prefsAreStoredEncryptedAndMetaDataIsRead() {
        main.Ace_SetSharedPrefs("token", "abc-123");
        assertEquals("abc-123", main.Ace_GetSharedPrefs("token"));
        // Ace_SetSharedPrefs writes to the file ace_prefs; the raw value there differs from the
        // plain text, so only the encrypted form is stored.
        SharedPreferences raw = app.getSharedPreferences("ace_prefs", Context.MODE_PRIVATE);
        assertNotNull(raw.getString("token", null));
        assertNotEquals("abc-123", raw.getString("token", null));

        raw.edit().putString("token", "tampered").commit();
        // A stored value that no longer decrypts reads back as null instead of throwing, and
        // setting null removes the key.
        assertNull(main.Ace_GetSharedPrefs("token"));
        main.Ace_SetSharedPrefs("token", null);
        assertFalse(raw.contains("token"));

        // The meta-data value comes back exactly as written in the manifest, here the channel
        // product config JSON.
        assertEquals("{\"game_id\":\"820001\",\"app_key\":\"5f0c1d2e3a4b\"}",
                main.Ace_GetMetaDataString("mdc_channel_product_config_json_src"));
    }

    @Test
    public void uriStartsOnlyWhenAnActivityResolvesIt() {
        // With checkActivities(true), an intent that no activity resolves fails as on a device;
        // for geo:0,0 the call returns false and nothing is started.
        shadowOf(app).checkActivities(true);
        assertFalse(main.Ace_TryStartExternalApp_ByUri("geo:0,0"));
        assertNull(shadowOf(main).getNextStartedActivity());

        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.maps";
        ri.activityInfo.name = "com.example.maps.MapActivity";
        // A ResolveInfo for that exact VIEW intent makes it resolvable, after which the same URI
        // is started.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0")), ri);
        assertTrue(main.Ace_TryStartExternalApp_ByUri("geo:0,0"));
        assertEquals(Uri.parse("geo:0,0"), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void otherPackageLaunchInstalledCheckAndApkInstall() throws Exception {
        ComponentName launcher = new ComponentName("com.example.other", "com.example.other.MainActivity");
        PackageInfo pi = new PackageInfo();
        pi.packageName = launcher.getPackageName();
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        spm.installPackage(pi);
        // A MAIN/LAUNCHER filter on the installed package's activity is what lets its launch
        // intent resolve to that component.
        spm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(launcher, filter);

        assertTrue(main.Ace_IsAppInstalled("com.example.other"));
        assertFalse(main.Ace_IsAppInstalled("com.example.none"));
        main.Ace_StartExternalApp_ByPackageName("com.example.other");
        assertEquals(launcher, shadowOf(main).getNextStartedActivity().getComponent());
        // An uninstalled package starts nothing and does not throw.
        main.Ace_StartExternalApp_ByPackageName("com.example.none");
        assertNull(shadowOf(main).getNextStartedActivity());

        File apk = new File(main.getFilesDir(), "update.apk");
        // Three bytes are enough, since only the file's existence matters here; a missing path
        // returns false.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        assertTrue(main.Ace_TryInstallApk(apk.getPath()));
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK goes out as a content URI from the app's FileProvider under its files root,
        // typed as a package archive, with read permission granted to the installer.
        assertEquals("content://com.telvetro.kingdom.aligames.aceFileProvider/files/update.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertNotEquals(0, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertFalse(main.Ace_TryInstallApk(new File(main.getFilesDir(), "missing.apk").getPath()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
