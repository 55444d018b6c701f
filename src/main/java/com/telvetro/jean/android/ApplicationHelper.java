/*
 * Static helpers that reach the running Application without a Context argument and read device and
 * package facts from it. getApp resolves the Application once through reflection on the
 * framework's ActivityThread and caches it. The methods that need a Context or PackageManager go
 * through it, and GetAppName, GetVersionName and GetVersionCode all read the current package's
 * PackageInfo.
 */
package com.telvetro.jean.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

public class ApplicationHelper {
    /**
     * Filled by the first lookup that returns an Application. If the lookup returns null, this
     * stays null and the lookup runs again on the next call.
     */
    private static Application appCache;

    /**
     * Any reflection failure is rethrown wrapped in RuntimeException. Access is not synchronized,
     * so concurrent first calls may each run the lookup.
     */
    public static Application getApp() {
        try {
            if (appCache == null) {
                appCache = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            }
            return appCache;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String getAndroidId() {
        return Settings.System.getString(getApp().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    public static String getOsLabel() {
        return "Android " + Build.VERSION.RELEASE + ", Sdk" + Build.VERSION.SDK_INT;
    }
    public static String getModelLabel() {
        return Build.BRAND + " " + Build.MODEL;
    }

    public static PackageInfo GetPackageInfo() {
        try {
            Context context = getApp();
            PackageInfo p = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return p;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String GetAppName() {
        PackageInfo p = GetPackageInfo();
        // labelRes is the label's resource id, so the name is read back through the app's own
        // Resources.
        int iRes = p.applicationInfo.labelRes;
        return getApp().getResources().getString(iRes);
    }

    public static String GetVersionName() {
        return GetPackageInfo().versionName;
    }
    public static int GetVersionCode() {
        return GetPackageInfo().versionCode;
    }
    public static String GetPackageName() {
        return getApp().getPackageName();
    }
}
