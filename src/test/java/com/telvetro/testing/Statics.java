package com.telvetro.testing;

import com.telvetro.jean.android.ApplicationHelper;

import java.lang.reflect.Field;

/** The app's process-wide statics, which outlive one test in the test JVM as they do one start on a device. */
public class Statics {
    public static void Set(Class<?> cls, String strField, Object value) throws ReflectiveOperationException {
        Field f = cls.getDeclaredField(strField);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** ApplicationHelper keeps the first test's Application; each test must use its own (files, prefs, permissions). */
    public static void UseThisTestsApp() throws ReflectiveOperationException {
        Set(ApplicationHelper.class, "appCache", null);
    }
}
