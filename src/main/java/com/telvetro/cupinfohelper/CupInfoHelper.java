package com.telvetro.cupinfohelper;

import android.os.Build;

public class CupInfoHelper {
    /**
     * The device's primary ABI, e.g. "arm64-v8a", "armeabi-v7a", "x86_64".
     */
    public static String GetCupArchId() {
        return Build.SUPPORTED_ABIS[0];
    }
}
