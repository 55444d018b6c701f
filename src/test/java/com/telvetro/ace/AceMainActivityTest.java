/*
 * Robolectric tests of MainActivity's OS-facing calls from Unity. They cover toasts sent from a
 * thread with no looper, the game config and anti-addiction check, permission requests and checks,
 * and settings pages. They also cover screenshot detection through a fake MediaStore image
 * provider. Replies to Unity are read back from the UnityPlayer log tag: Ntu gathers the payload
 * of each logged OnNtuMessage call to NtuReceiver, so tests compare the exact JSON sent. The
 * controller is destroyed after each test.
 */
package com.telvetro.ace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.telvetro.product.uc.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The OS-side calls from Unity and the screenshot notices. */
@RunWith(RobolectricTestRunner.class)
public class AceMainActivityTest {
    /**
     * Prefix of the permission-result message; the args array that follows holds the request code,
     * the permission id and the granted flag, all as strings.
     */
    private static final String GRAB = "{\"type\":\"NTU_TYPE_TRY_ASYNC_GRAB_PERMISSION\",\"args\":";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void toastFromUnitysThreadShowsTheMessage() throws Exception {
        // The call runs on a plain thread with no looper, as Unity's does; the toast shows only
        // after the main looper runs, so the activity must hand it over to the main thread.
        Thread unity = new Thread(() -> activity.Ace_ShowOsToast("hello")); // no looper on Unity's thread
        unity.start();
        unity.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gameConfigIsKeptAndAntiAddictionIsNotMet() {
        // Only review_show_anti_addiction_from_version is given; fields missing from the JSON stay
        // 0 in the parsed config.
        activity.Ace_SubmitGameConfig("{\"channel_rec\":{\"review_show_anti_addiction_from_version\":5}}");
        assertEquals(5, activity.getGameConfig().channel_rec.review_show_anti_addiction_from_version);
        assertEquals(0, activity.getGameConfig().channel_rec.review_hide_five_star_from_version);
        assertFalse(activity.Ace_IsMeetAntiAddictionCondition());
    }

    @Test
    public void permissionRequestMapsAKnownIdBothWaysAndTellsUnity() {
        // RECORD_AUDIO is a mapped id: the request asks for android.permission.RECORD_AUDIO under
        // code 7, and the reply carries the short id back with true.
        activity.Ace_TryAsyncGrabPermission(7, "RECORD_AUDIO");
        Answer(7, "android.permission.RECORD_AUDIO", PackageManager.PERMISSION_GRANTED);
        assertEquals(Collections.singletonList(GRAB + "[\"7\",\"RECORD_AUDIO\",\"true\"]}"), Ntu());
    }

    @Test
    public void permissionRequestOfAnUnknownIdIsPrefixedAndItsDenialTold() {
        // CAMERA is not mapped, so it is requested as android.permission. plus the id; a denial
        // still yields a message, with false.
        activity.Ace_TryAsyncGrabPermission(8, "CAMERA");
        Answer(8, "android.permission.CAMERA", PackageManager.PERMISSION_DENIED);
        assertEquals(Collections.singletonList(GRAB + "[\"8\",\"CAMERA\",\"false\"]}"), Ntu());
    }

    @Test
    public void checkPermissionMapsTheId() {
        // The short id is checked as android.permission.READ_PHONE_STATE, which is false until the
        // application is granted it.
        assertFalse(activity.Ace_CheckPermission("READ_PHONE_STATE"));
        shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        assertTrue(activity.Ace_CheckPermission("READ_PHONE_STATE"));
    }

    @Test
    public void osSettingsOpenTheMappedOrPrefixedAction() {
        ShadowActivity shadow = shadowOf(activity);
        // ADD_ACCOUNT maps to a differently named action and SEARCH_SETTINGS to one outside
        // android.settings, while an unknown id is just prefixed with android.settings.
        activity.Ace_OpenOsSetting("ADD_ACCOUNT");
        assertEquals("android.settings.ADD_ACCOUNT_SETTINGS", shadow.getNextStartedActivity().getAction());
        activity.Ace_OpenOsSetting("SEARCH_SETTINGS");
        assertEquals("android.search.action.SEARCH_SETTINGS", shadow.getNextStartedActivity().getAction());
        activity.Ace_OpenOsSetting("NEW_THING");
        assertEquals("android.settings.NEW_THING", shadow.getNextStartedActivity().getAction());
        activity.Ace_OpenAppDetailSetting();
        Intent detail = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, detail.getAction());
        assertEquals("package:com.telvetro.kingdom.aligames", detail.getDataString());
        shadowOf(activity.getApplication()).checkActivities(true); // as a device, which lacks this page
        // When no activity handles the page, nothing is started and the activity keeps running
        // instead of crashing.
        activity.Ace_OpenOsSetting("NO_SUCH_PAGE");
        assertNull(shadow.getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aNewScreenshotIsReportedOnce() {
        // Registering the fake under MediaStore's authority routes the activity's queries and the
        // inserts below through MediaImages.
        Robolectric.setupContentProvider(MediaImages.class, MediaStore.AUTHORITY);
        long lNowSec = System.currentTimeMillis() / 1000L;
        // Only shot.png is reported: old.png was added a minute before now, and photo.jpg is not
        // in a Screenshots folder. The reported time is DATE_ADDED in seconds times 1000.
        NewImage("/sdcard/Pictures/Screenshots/old.png", lNowSec - 60);
        NewImage("/sdcard/DCIM/Camera/photo.jpg", lNowSec + 1);
        NewImage("/sdcard/Pictures/Screenshots/shot.png", lNowSec + 1);
        // This repeated change notice must not report shot.png again, which the one-element list
        // checks.
        activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("{\"type\":\"NTU_TYPE_NEW_SCREENSHOT\",\"args\":[\"/sdcard/Pictures/Screenshots/shot.png\",\""
                + (lNowSec + 1) * 1000L + "\"]}"), Ntu());
    }

    /** Answers the last permission request, which must be this one. */
    private void Answer(int iRequestCode, String strPermission, int iResult) {
        // The latest request's code and its single permission are checked before the result is fed
        // to onRequestPermissionsResult, as the system would deliver it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(iRequestCode, request.requestCode);
        assertArrayEquals(new String[]{strPermission}, request.requestedPermissions);
        activity.onRequestPermissionsResult(iRequestCode, request.requestedPermissions, new int[]{iResult});
    }

    /** A new image row, inserted as the camera or the screenshot tool would. */
    private void NewImage(String strPath, long lDateAddedSec) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, strPath);
        values.put(MediaStore.Images.Media.DATE_ADDED, lDateAddedSec);
        activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Running the main looper delivers the change notice raised by insert before the next row
        // goes in.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MediaStore's images for this test: rows newest first (DATE_ADDED DESC, then the later insert), change notified. */
    public static class MediaImages extends ContentProvider {
        private final List<Object[]> rows = new ArrayList<>();

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED});
            // The sort is stable and inserts go to index 0, so rows with equal DATE_ADDED keep the
            // later insert first: photo.jpg and shot.png, both at lNowSec + 1, come out shot.png
            // first.
            rows.stream().sorted((a, b) -> Long.compare((Long) b[1], (Long) a[1])).forEach(cursor::addRow);
            return cursor;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(0, new Object[]{values.getAsString(MediaStore.Images.Media.DATA), values.getAsLong(MediaStore.Images.Media.DATE_ADDED)});
            // Notifying the inserted URI is what wakes the activity's observer, as an insert into
            // the real MediaStore does.
            getContext().getContentResolver().notifyChange(uri, null);
            // The id is the row count after the insert, so successive inserts get ids 1, 2, 3.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Messages to Unity appear as log lines under the tag UnityPlayer; the text after the mark is
     * the JSON payload, kept in log order.
     */
    private static List<String> Ntu() {
        String mark = "obj=NtuReceiver method=OnNtuMessage msg=";
        List<String> msgs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            int i = item.msg.indexOf(mark);
            if (i >= 0) msgs.add(item.msg.substring(i + mark.length()));
        }
        return msgs;
    }
}
