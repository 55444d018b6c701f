/*
 * Null-tolerant string checks, a null-aware equality test that delegates to Android's TextUtils, a
 * zero-padding format builder and a divider constant.
 */
package com.telvetro.jean;

import android.text.TextUtils;

public class StringHelper {

    public static boolean IsNullOrEmpty(String str) {
        return null == str || str.isEmpty();
    }
    /**
     * trim removes characters up to U+0020, so "  \t " counts as white.
     */
    public static boolean IsNullOrWhite(String str) {
        if (null == str) {
            return true;
        }

        String trimStr = str.trim();

        return trimStr.isEmpty();
    }

    public static boolean equals (String aStr, String bStr)
    {
        return TextUtils.equals(aStr, bStr);
    }

    /**
     * Builds a String.format pattern: n = 5 gives "%05d", which formats 42 as "00042".
     */
    public static String MakeIntegerAlignPattern(int n) {
        return "%0" + n + "d";
    }

    public static final String BR = "----------------------------------------------";
}
