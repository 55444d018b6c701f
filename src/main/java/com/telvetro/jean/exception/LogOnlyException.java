/*
 * Defines an unchecked exception type whose four constructors pass an optional message and cause
 * straight to RuntimeException.
 */
package com.telvetro.jean.exception;

public class LogOnlyException extends RuntimeException {
    public LogOnlyException() { }
    public LogOnlyException(final String message)                          { super(message); }
    public LogOnlyException(final String message, final Throwable cause)   { super(message, cause); }
    public LogOnlyException(final Throwable cause)                         { super(cause); }
}
