/*
 * Unchecked error wrapping a failure thrown on a fetch thread.
 */
package com.telvetro.hotgo;

public class HotGoException_Net extends HotGoExceptionAbstract {
    public HotGoException_Net(String message) {
        super(message);
    }

    public HotGoException_Net(Throwable cause) {
        super(cause);
    }
}
