/*
 * Holds the report server's JSON acknowledgment, read through its ret flag.
 */
package com.telvetro.logger;

class AckL_ReportLogCtnr {
    public boolean ret;
}
