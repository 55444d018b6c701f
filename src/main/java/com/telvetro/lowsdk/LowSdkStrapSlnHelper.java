/*
 * Keeps the strap index and two debug flags in the lowsdk_prefs preferences file, each behind a
 * lazily filled static cache. A Get reads and parses the stored string once, and a Save updates
 * the cache but writes only when the value changes. Later reads come from the cache, so edits made
 * to the file by other means are not seen. It also checks for a debug marker file and holds a flag
 * that lives only in memory.
 */
package com.telvetro.lowsdk;

import com.telvetro.jean.StringHelper;
import com.telvetro.jean.android.SharedPrefsHelper;
import com.telvetro.logger.L;
import com.telvetro.support.ClubHelper;

import java.io.File;

public class LowSdkStrapSlnHelper {
	
	private static final String TAG = StringHelper.class.getSimpleName();
	private static final String ENTER_DEBUG_FILE_NAME = "enter_debug.jdb";
	
	/**
	 * Used when nothing is stored, or when a stored index falls outside a list's range.
	 */
	public static final int FORMAL_STRAP_SLN_INDEX = 0;
	
	private static final String PREFS_FILE_NAME =  "lowsdk_prefs";
	private enum EnSharedPrefsKey
	{
		STRAP_SLN_INDEX,
		DEBUG_WHOISYOURDADDY,
		DEBUG_OVER_WRITE_TOKEN,
	}
	
	/**
	 * Null means not yet read; the boxed types let zero or false be told apart from unread.
	 */
	private static Integer _iStrapSlnIndexCache = null;
	private static Boolean _bGmModeCache = null;
	private static Boolean _bOverwriteTokenModeCache = null;
	private static boolean bReviewSpyFlag = false;
	
	/**
	 * Skips the write when the index equals the cached one. Before any read the cache is null, so
	 * the first save always writes.
	 */
	public static void SaveIndex(int _iIndex) {
		if (_iStrapSlnIndexCache != null && _iIndex == _iStrapSlnIndexCache) return;
		else {
			_iStrapSlnIndexCache = _iIndex;
			SetSharedPrefs_WithDes(EnSharedPrefsKey.STRAP_SLN_INDEX.toString(), String.valueOf(_iStrapSlnIndexCache));
		}
	}
	/**
	 * A missing or empty value yields 0. A non-numeric value makes parseInt throw and leaves the
	 * cache null, so the next call reads the file again.
	 */
	public static int GetOrReadIndex()
	{
		if (_iStrapSlnIndexCache == null)
		{
			String strIndex = GetSharedPrefs_WithDes(EnSharedPrefsKey.STRAP_SLN_INDEX.toString());
			if (StringHelper.IsNullOrEmpty(strIndex)) {
				_iStrapSlnIndexCache = LowSdkStrapSlnHelper.FORMAL_STRAP_SLN_INDEX;
			} else {
				_iStrapSlnIndexCache = Integer.parseInt(strIndex);
			}
		}
		return _iStrapSlnIndexCache;
	}
	
	/**
	 * Clamps without changing the stored value: with 2 entries, a stored 5 or -1 logs a warning
	 * and returns 0, while 1 comes back unchanged. With a count of 0 every index is out of range,
	 * so 0 is returned.
	 */
	public static final int GetOrReadIndex_WithClamp(int _iSlnCount)
	{
		int iIndex = GetOrReadIndex();
		if (iIndex >= _iSlnCount || iIndex < 0) {
			L.w(TAG, "iIndex Out of Range: " + iIndex);
			iIndex = FORMAL_STRAP_SLN_INDEX;
		}
		return iIndex;
	}
	
	public static final void SaveGmMode(boolean bGmModeValue) {
		if (_bGmModeCache == null || bGmModeValue != _bGmModeCache) {
			_bGmModeCache = bGmModeValue;
			SetSharedPrefs_WithDes(EnSharedPrefsKey.DEBUG_WHOISYOURDADDY.toString(), String.valueOf(_bGmModeCache));
		}
	}
	/**
	 * Boolean.parseBoolean turns any text other than true, in any letter case, into false, and an
	 * absent value also gives false.
	 */
	public static final boolean GetOrReadGmMode() {
		if (_bGmModeCache == null) {
			String strGmModeValue = GetSharedPrefs_WithDes(EnSharedPrefsKey.DEBUG_WHOISYOURDADDY.toString());
			if (StringHelper.IsNullOrEmpty(strGmModeValue)) _bGmModeCache = false;
			else _bGmModeCache = Boolean.parseBoolean(strGmModeValue);
		}
		return _bGmModeCache;
	}
	
	public static final void SaveOverwriteTokenMode(boolean bOverwriteTokenModeValue) {
		if (_bOverwriteTokenModeCache == null || bOverwriteTokenModeValue != _bOverwriteTokenModeCache) {
			_bOverwriteTokenModeCache = bOverwriteTokenModeValue;
			SetSharedPrefs_WithDes(EnSharedPrefsKey.DEBUG_OVER_WRITE_TOKEN.toString(), String.valueOf(_bOverwriteTokenModeCache));
		}
	}
	public static final boolean GetOrReadOverwriteTokenMode() {
		if (_bOverwriteTokenModeCache == null) {
			String strOverwriteTokenModeValue = GetSharedPrefs_WithDes(EnSharedPrefsKey.DEBUG_OVER_WRITE_TOKEN.toString());
			if (StringHelper.IsNullOrEmpty(strOverwriteTokenModeValue)) _bOverwriteTokenModeCache = false;
			else _bOverwriteTokenModeCache = Boolean.parseBoolean(strOverwriteTokenModeValue);
		}
		return _bOverwriteTokenModeCache;
	}
	
	/**
	 * The internal files directory is checked only when the external check throws. If the external
	 * path works but the file is not there, the result is false.
	 */
	public static boolean IsNeedEnterDebugConsole() {
	    String path = "";
        try {
            path = ClubHelper.GetSystemDir(ClubHelper.Type.EXTERNAL_STORAGE) + "/" + ENTER_DEBUG_FILE_NAME;
            File enterDebugFile = new File(path);
            return enterDebugFile.exists();
        }
        catch (Exception e) {
            L.d(TAG, "IsNeedEnterDebugConsole: try InternalClientData");
            path = ClubHelper.GetSystemDir(ClubHelper.Type.INTERNAL_FILES) + "/" + ENTER_DEBUG_FILE_NAME;
            File enterDebugFile = new File(path);
            return enterDebugFile.exists();
        }
	}
	
	/**
	 * Kept only in memory, so it reads false again after a restart until this is called.
	 */
	public static void SetReviewSpyFlag(boolean bSpyFlag) {
		bReviewSpyFlag = bSpyFlag;
	}
	public static boolean IsReviewSpyFlag() {
		return bReviewSpyFlag;
	}
    
	/**
	 * All three keys share one file. The enum constant names are the stored keys, so renaming a
	 * constant leaves its old value unread.
	 */
	private static void SetSharedPrefs_WithDes(String strKey, String strValue) {
		SharedPrefsHelper.SetSharedPrefs_WithDes(PREFS_FILE_NAME, strKey, strValue);
	}
	private static String GetSharedPrefs_WithDes(String strKey) {
		return SharedPrefsHelper.GetSharedPrefs_WithDes(PREFS_FILE_NAME, strKey);
	}
}
