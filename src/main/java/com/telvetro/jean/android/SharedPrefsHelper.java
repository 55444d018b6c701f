package com.telvetro.jean.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvetro.jean.DesUtil;
import com.telvetro.logger.L;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Private prefs files of the app. Keys are kept as given; values are stored DES-encrypted
 * (DesUtil, Base64) with DES_KEY and read back decrypted.
 */
public class SharedPrefsHelper {
    private static final String TAG = SharedPrefsHelper.class.getSimpleName();

    private static final String DES_KEY = "tvJeanSp";

    private static SharedPreferences GetPrefs(String strFileName) {
        return ApplicationHelper.getApp().getSharedPreferences(strFileName, Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the key, as SharedPreferences.Editor.putString does.
     */
    public static void SetSharedPrefs_WithDes(String strFileName, String strKey, String strValue) {
        if (strValue == null) {
            RemoveSharedPrefs_WithDes(strFileName, strKey);
            return;
        }
        String strEncrypted;
        try {
            strEncrypted = DesUtil.encrypt_FromPlainText_ToEncryptedBase64(strValue, DES_KEY);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        GetPrefs(strFileName).edit().putString(strKey, strEncrypted).commit();
    }

    /**
     * null when the key is missing or its stored value does not decrypt.
     */
    public static String GetSharedPrefs_WithDes(String strFileName, String strKey) {
        return Decrypt_OrNull(strKey, GetPrefs(strFileName).getString(strKey, null));
    }

    public static void RemoveSharedPrefs_WithDes(String strFileName, String strKey) {
        GetPrefs(strFileName).edit().remove(strKey).commit();
    }

    /**
     * Every key of the file with its decrypted value (null for a value that does not decrypt).
     */
    public static Map<String, String> GetAllSharedPrefs_WithDes(String strFileName) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, ?> entry : GetPrefs(strFileName).getAll().entrySet()) {
            Object value = entry.getValue();
            result.put(entry.getKey(), Decrypt_OrNull(entry.getKey(), value instanceof String ? (String) value : null));
        }
        return result;
    }

    public static Set<String> GetAllSharedPrefKeySet_WithDes(String strFileName) {
        return GetPrefs(strFileName).getAll().keySet();
    }

    private static String Decrypt_OrNull(String strKey, String strEncrypted) {
        if (strEncrypted == null) {
            return null;
        }
        try {
            return DesUtil.decrypt_FromEncryptedBase64_ToPlainText(strEncrypted, DES_KEY);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            L.w(TAG, "Undecryptable value dropped. strKey: " + strKey + ", e: " + e);
            return null;
        }
    }
}
