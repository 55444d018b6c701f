/*
 * Unchecked error for local file trouble: I/O failures and md5 stamp mismatches.
 */
package com.telvetro.hotgo;

public class HotGoException_File extends HotGoExceptionAbstract {
    public HotGoException_File(String message) {
        super(message);
    }

    public HotGoException_File(Throwable cause) {
        super(cause);
    }
}
