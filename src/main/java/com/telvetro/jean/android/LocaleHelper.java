package com.telvetro.jean.android;

import java.util.Locale;

public class LocaleHelper {
    /**
     * The app's current locale is Chinese in simplified script: script Hans, or no script and a
     * country other than TW, HK and MO.
     */
    public static boolean IsSimplifiedChineseRegion() {
        Locale locale = ApplicationHelper.getApp().getResources().getConfiguration().locale;
        if (false == "zh".equals(locale.getLanguage())) {
            return false;
        }
        String strScript = locale.getScript();
        if (false == strScript.isEmpty()) {
            return "Hans".equals(strScript);
        }
        String strCountry = locale.getCountry();
        return false == ("TW".equals(strCountry) || "HK".equals(strCountry) || "MO".equals(strCountry));
    }
}
