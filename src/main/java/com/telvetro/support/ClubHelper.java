package com.telvetro.support;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.telvetro.jean.android.ApplicationHelper;

/**
 * The game's data root ("club") and its sub-folders. Paths only: no folder is created here.
 * INTERNAL_FILES: <files dir>/club; EXTERNAL_FILES: <external files dir>/club;
 * EXTERNAL_STORAGE: <external storage>/<package name>/club. Sub-folders: share, system, temp.
 */
public class ClubHelper {
    public enum Type {
        INTERNAL_FILES,
        EXTERNAL_FILES,
        EXTERNAL_STORAGE,
    }

    private static final String CLUB_DIR_NAME = "club";

    public static String GetClubRootDir(Type type) {
        Context context = ApplicationHelper.getApp();
        String strBase;
        switch (type) {
            case INTERNAL_FILES:
                strBase = context.getFilesDir().getAbsolutePath();
                break;
            case EXTERNAL_FILES:
                strBase = context.getExternalFilesDir(null).getAbsolutePath();
                break;
            case EXTERNAL_STORAGE:
                strBase = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getPackageName();
                break;
            default:
                throw new RuntimeException("未知的类型: " + type);
        }
        return strBase + "/" + CLUB_DIR_NAME;
    }

    public static String GetShareDir(Type type) {
        return GetClubRootDir(type) + "/share";
    }

    public static String GetSystemDir(Type type) {
        return GetClubRootDir(type) + "/system";
    }

    public static String GetTempDir(Type type) {
        return GetClubRootDir(type) + "/temp";
    }

    /**
     * true when the EXTERNAL_STORAGE root needs no asking: before Android 6, or the write
     * permission is held.
     */
    public static boolean IsFsDirPermissionFree() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return ApplicationHelper.getApp().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
