package com.telvetro.testing;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Android installs a default uncaught-exception handler before any app code runs, and CrashNought's
 * constructor reads it. Robolectric has none, so this listener installs one before the first test.
 */
public class AndroidUncaughtHandlerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> ex.printStackTrace());
        }
    }
}
