/*
 * Thrown after a failing suite's report prints; it points to that output and carries no stack
 * trace.
 */
package com.elnorio.testing;

public class TestFailure extends AssertionError {
    public static String SEE_PREVIOUS_OUTPUT = "See previous output for details.";

    public TestFailure() {
        super(SEE_PREVIOUS_OUTPUT);

        setStackTrace(new StackTraceElement[0]);
    }
}
