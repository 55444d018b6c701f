/*
 * Looks up a string resource through the app-wide Application context.
 */
package com.telvetro.jean.android;

public class ResourcesHelper {
    public static String GetString_ById(int iResId) {
        return ApplicationHelper.getApp().getString(iResId);
    }
}
