/*
 * Defines an unchecked exception type for malformed parse input; its four constructors only
 * forward an optional message and cause to RuntimeException.
 */
package com.telvetro.jean.exception;

public class ParseMalformationException extends RuntimeException {
    public ParseMalformationException() { }
    public ParseMalformationException(final String message)                          { super(message); }
    public ParseMalformationException(final String message, final Throwable cause)   { super(message, cause); }
    public ParseMalformationException(final Throwable cause)                         { super(cause); }
}
