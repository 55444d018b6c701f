/*
 * Launches activities for this app and for others, always adding FLAG_ACTIVITY_NEW_TASK because
 * the context can be the application, as in RestartThisApp, rather than an activity. The Try and
 * Is methods report a missing handler, file or package by returning false instead of throwing.
 * Installing goes through a content URI from a FileProvider on newer platforms and a file URI on
 * older ones.
 */
package com.telvetro.jean.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import androidx.core.content.FileProvider;

import com.telvetro.logger.L;

import java.io.File;

public class AppLifeCycleHelper {
    private static final String TAG = AppLifeCycleHelper.class.getSimpleName();

    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Starts the app's launcher activity in a fresh task, then ends this process.
     */
    public static void RestartThisApp() {
        Context context = ApplicationHelper.getApp();
        // This app must declare a launcher activity for this intent to exist.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TASK with NEW_TASK removes the old task's activities, so the app comes back at its
        // launcher screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        L.w(TAG, "RestartThisApp");
        context.startActivity(intent);
        // The kill comes after startActivity, so the launch request is already with the system
        // when this process ends.
        Process.killProcess(Process.myPid());
    }

    /**
     * ACTION_VIEW of strUri; false when no activity handles it.
     */
    public static boolean TryStartExternalApp_ByUri(Context context, String strUri) {
        // Uri.parse does not validate the text; a malformed URI only shows up as no handler found.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            L.w(TAG, "TryStartExternalApp_ByUri: no handler. strUri: " + strUri);
            return false;
        }
    }

    /**
     * Does nothing (but log) when the package has no launcher activity.
     */
    public static void StartExternalApp_ByPackageName(Context context, String strPackageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(strPackageName);
        if (intent == null) {
            L.w(TAG, "StartExternalApp_ByPackageName: no launch intent. strPackageName: " + strPackageName);
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the system installer for the APK; from Android 7 the file is handed out through the
     * FileProvider "<package>.<strAuthoritySuffix>". false when the file does not exist.
     */
    public static boolean TryInstallApk(Context context, String strApkPathName, String strAuthoritySuffix) {
        File fileApk = new File(strApkPathName);
        // isFile is false both for a missing path and for a directory.
        if (false == fileApk.isFile()) {
            L.w(TAG, "TryInstallApk: no file. strApkPathName: " + strApkPathName);
            return false;
        }
        Uri uri;
        // From API 24, file URIs in intents are refused, so a content URI is used; the authority
        // must be declared in the manifest or getUriForFile throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + "." + strAuthoritySuffix, fileApk);
        } else {
            uri = Uri.fromFile(fileApk);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_MIME_TYPE);
        // GRANT_READ_URI_PERMISSION lets the installer read the content URI handed to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
        return true;
    }

    public static boolean IsAppInstalled(String strPackageName) {
        try {
            // Flags 0 only asks whether the package exists; from API 30, package visibility rules
            // can hide an installed app unless the manifest declares it.
            ApplicationHelper.getApp().getPackageManager().getPackageInfo(strPackageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
