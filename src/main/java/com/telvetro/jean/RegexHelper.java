package com.telvetro.jean;

import java.util.regex.Pattern;

public class RegexHelper {
    /**
     * The regex that matches strText literally (for String.split and the like).
     */
    public static String Escape(String strText) {
        return Pattern.quote(strText);
    }
}
