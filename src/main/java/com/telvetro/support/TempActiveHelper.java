package com.telvetro.support;

import com.telvetro.jean.StringHelper;
import com.telvetro.jean.android.SharedPrefsHelper;

import java.util.UUID;

/**
 * The temp-active id: made once (a UUID) and kept in the prefs file DeviceHelper.PREFS_FILE_NAME; the
 * server may hand back a former id that replaces it.
 */
public class TempActiveHelper {
    private static final String PREFS_KEY = "TEMP_ACTIVE_ID";

    public static synchronized String GetTempActiveId() {
        String strId = SharedPrefsHelper.GetSharedPrefs_WithDes(DeviceHelper.PREFS_FILE_NAME, PREFS_KEY);
        if (StringHelper.IsNullOrEmpty(strId)) {
            strId = UUID.randomUUID().toString();
            SetTempActiveId(strId);
        }
        return strId;
    }

    public static synchronized void SetTempActiveId(String strId) {
        SharedPrefsHelper.SetSharedPrefs_WithDes(DeviceHelper.PREFS_FILE_NAME, PREFS_KEY, strId);
    }
}
