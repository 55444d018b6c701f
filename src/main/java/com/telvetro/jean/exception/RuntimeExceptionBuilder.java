/*
 * Static factories that return plain RuntimeException instances, with or without a description.
 */
package com.telvetro.jean.exception;

public class RuntimeExceptionBuilder {
    public static RuntimeException New() { return new RuntimeException(); }
    public static RuntimeException New_WithMessage(final String description) { return new RuntimeException(description); }
}
