/*
 * Keeps a string-keyed map of T values in one named preferences file, each value stored as its
 * Gson JSON text. Writes, removals and reads all go through SharedPrefsHelper's _WithDes methods
 * for strPrefsFileName. Each private wrapper first calls ApplicationHelper.getApp, so the
 * application lookup has run, or failed, before the helper is used.
 */
package com.telvetro.jean.android;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PrefsMap<T> {
    private static final String TAG = PrefsMap.class.getSimpleName();

    private final String strPrefsFileName;
    private Class<T> valueCls;

    public PrefsMap(String strPrefsFileName, Class<T> valueCls) {
        this.strPrefsFileName = strPrefsFileName;
        this.valueCls = valueCls;
    }

    public void Put(String strKey, T value) {
        Gson gson = new Gson();
        String strValueJson = gson.toJson(value);
        PutSharedPrefs(strKey, strValueJson);
    }

    public void Remove(String strKey) {
        RemoveSharedPrefs(strKey);
    }

    public Set<String> GetKeySet() {
        return GetAllSharedPrefKeySet();
    }

    /**
     * Any key whose stored text is null makes the whole call return null rather than a partial
     * map. Unlike Get, a JSON parse failure here is not caught and ends the call with that
     * exception.
     */
    public Map<String, T> GetMap() {
        Map<String, T> result = new HashMap<>();
        Map<String, String> sharedPrefs = GetAllSharedPrefs();
        for (Map.Entry<String, String> entry : sharedPrefs.entrySet()) {
            if (entry.getValue() == null) {
                return null;
            }
            Gson gson = new Gson();
            T v =  gson.fromJson(entry.getValue(), valueCls);
            result.put(
                    entry.getKey(),
                    v
            );
        }
        return result;
    }

    /**
     * Returns null both for a missing key and for stored text Gson cannot parse, logging only the
     * latter. A stored JSON null literal also decodes to null.
     */
    public T Get(String strKey) {
        String strJsonSrc = GetSharedPrefs(strKey);
        if (strJsonSrc == null) {
            return null;
        }
        try {
            Gson gson = new Gson();
            return gson.fromJson(strJsonSrc, valueCls);
        }
        catch (JsonParseException e) {
            android.util.Log.e(TAG, "数据被污染，废弃。e: " + e.getMessage() + ", strJsonSrc: " + strJsonSrc);
            return null;
        }
    }

    private void PutSharedPrefs(String strKey, String strValueJson) {
        // The result is unused; the call only makes the application lookup run before the write.
        ApplicationHelper.getApp();
        SharedPrefsHelper.SetSharedPrefs_WithDes(strPrefsFileName, strKey, strValueJson);
    }

    private void RemoveSharedPrefs(String strKey) {
        ApplicationHelper.getApp();
        SharedPrefsHelper.RemoveSharedPrefs_WithDes(strPrefsFileName, strKey);
    }

    private String GetSharedPrefs(String strKey) {
        ApplicationHelper.getApp();
        return SharedPrefsHelper.GetSharedPrefs_WithDes(strPrefsFileName, strKey);
    }

    private Map<String, String> GetAllSharedPrefs() {
        ApplicationHelper.getApp();
        return SharedPrefsHelper.GetAllSharedPrefs_WithDes(strPrefsFileName);
    }

    private Set<String> GetAllSharedPrefKeySet() {
        ApplicationHelper.getApp();
        return SharedPrefsHelper.GetAllSharedPrefKeySet_WithDes(strPrefsFileName);
    }
}
