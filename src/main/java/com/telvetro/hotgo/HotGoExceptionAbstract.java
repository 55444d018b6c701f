/*
 * Common unchecked base of the HotGo errors, so one catch handles every kind.
 */
package com.telvetro.hotgo;

public abstract class HotGoExceptionAbstract extends RuntimeException {
    protected HotGoExceptionAbstract(String message) {
        super(message);
    }

    protected HotGoExceptionAbstract(Throwable cause) {
        super(cause);
    }
}
