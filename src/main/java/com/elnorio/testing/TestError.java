/*
 * Assertion error for problems in the test harness itself, such as a class that cannot be
 * instantiated or a method that cannot be invoked; both constructors empty the stack trace, so its
 * own frames are not printed.
 */
package com.elnorio.testing;

public class TestError extends AssertionError {
    public static final String CANNOT_INVOKE_METHOD = "Cannot invoke test method. Method was not found in class to test.";
    public static final String CANNOT_CREATE_CLASS = "Cannot create instance of class to test.";
    public static final String UNEXPECTED_METHOD_ERROR = "An unexpected error occurred invoking the test method.";

    public TestError(String message, Throwable cause) {
        super(message, cause);

        setStackTrace(new StackTraceElement[0]);
    }

    public TestError(String message) {
        super(message);

        setStackTrace(new StackTraceElement[0]);
    }
}
