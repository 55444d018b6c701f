package com.telvetro.ace;

import com.telvetro.jean.android.SharedPrefsHelper;

/**
 * Prefs of the ace layer, all kept DES-stored in one prefs file.
 */
public class AceUtils {
    private static final String PREFS_FILE_NAME = "ace_prefs";

    public static void SetSharedPrefs_WithDes(String strKey, String strValue) {
        SharedPrefsHelper.SetSharedPrefs_WithDes(PREFS_FILE_NAME, strKey, strValue);
    }

    public static String GetSharedPrefs_WithDes(String strKey) {
        return SharedPrefsHelper.GetSharedPrefs_WithDes(PREFS_FILE_NAME, strKey);
    }
}
