package com.telvetro.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.Supplier;

/** Runs the main looper, its clock moving with the real one, while the app's threads work. */
public class Looping {
    public static <T> T Until(Supplier<T> supplier) {
        long lEnd = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < lEnd) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T t = supplier.get();
            if (null != t && !Boolean.FALSE.equals(t)) return t;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
