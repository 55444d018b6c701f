/*
 * Unchecked error for a business rule, such as a missing config row.
 */
package com.telvetro.hotgo;

public class HotGoException_Biz extends HotGoExceptionAbstract {
    public HotGoException_Biz(String message) {
        super(message);
    }

    public HotGoException_Biz(Throwable cause) {
        super(cause);
    }
}
