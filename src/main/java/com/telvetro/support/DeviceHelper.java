package com.telvetro.support;

import com.telvetro.jean.StringHelper;
import com.telvetro.jean.android.SharedPrefsHelper;

import java.util.UUID;

/**
 * The device id: a UUID made on first use and kept in prefs, so it is stable per install.
 */
public class DeviceHelper {
    static final String PREFS_FILE_NAME = "telvetro_support";
    private static final String PREFS_KEY = "DEVICE_ID";

    public static synchronized String GetDeviceId() {
        String strId = SharedPrefsHelper.GetSharedPrefs_WithDes(PREFS_FILE_NAME, PREFS_KEY);
        if (StringHelper.IsNullOrEmpty(strId)) {
            strId = UUID.randomUUID().toString();
            SharedPrefsHelper.SetSharedPrefs_WithDes(PREFS_FILE_NAME, PREFS_KEY, strId);
        }
        return strId;
    }
}
