/*
 * Reads meta-data values declared for this application in its manifest. Each typed getter fetches
 * the ApplicationInfo with GET_META_DATA afresh and reads one key from its Bundle, wrapping
 * NameNotFoundException in RuntimeException. GetString_WithAlphabetEndec wraps GetString with an
 * encode-the-key, decode-the-value step using AlphabetEndec_WithPackageName.
 */
package com.telvetro.jean.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MetaDataHelper {
    private static Bundle GetMetaDataBundle() throws PackageManager.NameNotFoundException {
        Context context = ApplicationHelper.getApp();
        ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
        return appInfo.metaData;
    }

    public static String GetString(String strMetaDataKey) {
        try {
            return GetMetaDataBundle().getString(strMetaDataKey);
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Bundle.getInt gives 0 for a missing key, and getBoolean below gives false, so absence cannot
     * be told apart from those values.
     */
    public static int GetInt(String strMetaDataKey) {
        try {
            return GetMetaDataBundle().getInt(strMetaDataKey);
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean GetBool(String strMetaDataKey) {
        try {
            return GetMetaDataBundle().getBoolean(strMetaDataKey);
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The name is encoded with KeyMode before the lookup and the stored value is decoded with
     * ValueMode. A missing entry returns null without decoding.
     */
    public static String GetString_WithAlphabetEndec(String strMetaDataName) {
        String strKeyCode = AlphabetEndec_WithPackageName.KeyMode.Encrypt(strMetaDataName);
        String strValueCode = GetString(strKeyCode);
        if (strValueCode == null) {
            return null;
        }
        return AlphabetEndec_WithPackageName.ValueMode.Decrypt(strValueCode);
    }
}
