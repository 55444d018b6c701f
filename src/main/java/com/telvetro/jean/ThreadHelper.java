package com.telvetro.jean;

/**
 * "ForSimple": an interrupt ends the wait early; the interrupt flag is set again for the caller.
 */
public class ThreadHelper {
    public static void Join_ForSimple(Thread thread) {
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void Sleep_ForSimple(long lMs) {
        try {
            Thread.sleep(lMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
