/*
 * Constructing the handler starts observation at once, and WhenHostAcitivityDestory must be called
 * to stop it, as nothing re-registers afterwards. Every change notice runs a query for all
 * external images sorted newest first and looks at the first row only. reportedPathSet remembers
 * paths already reported, so repeated notices for the same file report it once.
 */
package com.telvetro.ace;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.telvetro.logger.L;

import java.util.HashSet;
import java.util.Locale;

/**
 * Watches the MediaStore images while the host activity lives and reports each new screenshot
 * once: the newest image row, when its path names a screenshot and it was added after this handler
 * started.
 */
public class ScreenShotHandler {
    private static final String TAG = ScreenShotHandler.class.getSimpleName();

    private static final String SCREENSHOT_PATH_KEYWORD = "screenshot";

    public interface IListener {
        void OnNewScreenShot(String strPath, long lTimestampMs);
    }

    private final Activity host;
    private final IListener listener;
    // DATE_ADDED is in seconds, so the start is compared in seconds too.
    private final long lStartSec = System.currentTimeMillis() / 1000L;
    private final HashSet<String> reportedPathSet = new HashSet<>();

    /**
     * The handler is bound to the main looper, so CheckNewestImage, its query and the listener
     * call all run on the main thread.
     */
    private final ContentObserver contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean bSelfChange) {
            CheckNewestImage();
        }
    };

    public ScreenShotHandler(Activity host, IListener listener) {
        this.host = host;
        this.listener = listener;
        // true also observes descendant URIs, so changes to single image rows under this URI
        // notify as well.
        host.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
    }

    public void WhenHostAcitivityDestory() {
        host.getContentResolver().unregisterContentObserver(contentObserver);
    }

    private void CheckNewestImage() {
        Cursor cursor = host.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // query can give null when the provider cannot answer; then there is nothing to check.
        if (null == cursor) {
            return;
        }
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            String strPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            long lDateAddedSec = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
            // Locale.ROOT makes the lower-casing independent of the device locale, so
            // "Screenshots" and "SCREENSHOT" both match.
            if (null == strPath || !strPath.toLowerCase(Locale.ROOT).contains(SCREENSHOT_PATH_KEYWORD)) {
                return;
            }
            // The time test comes first, so images older than the handler never enter the set; add
            // returns false for a path already reported.
            if (lDateAddedSec < lStartSec || !reportedPathSet.add(strPath)) {
                return;
            }
            L.d(TAG, "CheckNewestImage().strPath: " + strPath + ", lDateAddedSec: " + lDateAddedSec);
            // DATE_ADDED seconds back to milliseconds: 12 s becomes 12000 ms.
            listener.OnNewScreenShot(strPath, lDateAddedSec * 1000L);
        } finally {
            // Runs on every path out of the try, including the early returns.
            cursor.close();
        }
    }
}
