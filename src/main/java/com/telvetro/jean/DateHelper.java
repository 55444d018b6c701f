/*
 * Wall-clock milliseconds since the Unix epoch, which is UTC by definition.
 */
package com.telvetro.jean;

public class DateHelper {
    public static long getCurUtcMs() {
        return System.currentTimeMillis();
    }
}
