/*
 * Decides whether one test call passed and writes its report. The value constructor runs
 * overloaded compare methods that dispatch on type: arrays element-wise after boxing, Maps by
 * equals, Strings exactly, Doubles within DOUBLE_FUDGE_FACTOR, other objects by equals. On a
 * mismatch they append explanatory notes to compareNotes. The throwable constructor passes only
 * when an expected exception type is set and the thrown object is an instance of it. getTestOutput
 * reads the stored Test, return value, throwable and notes; the outcome itself is fixed at
 * construction.
 */
package com.elnorio.testing.output;

import com.elnorio.testing.TestingLibrary;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TestResult {
    public static final String TEST_FAILED = " *** Test failed. ***";
    public static final double DOUBLE_FUDGE_FACTOR = 0.001;

    protected static final String ARRAY_DIFFERS_ORDER_ONLY = "Note: The array contains the correct items, but in the wrong order.";
    protected static final String STRING_DIFFERS_CASE_ONLY = "Note: The String differs only in case.";

    protected static final String NEWLINE = System.lineSeparator();
    protected static final String TAB = "   ";

    private boolean isPassing;
    private Method method;
    private TestingLibrary.Test test;
    private Object actualReturn;
    private Throwable actualThrowable;
    /**
     * Filled only by the compare methods, so it stays empty for results built from a throwable.
     */
    private List<String> compareNotes = new ArrayList<>();


    public TestResult(Method method, TestingLibrary.Test test, Object actualReturn) {
        this.method = method;
        this.test = test;
        this.actualReturn = actualReturn;
        this.isPassing = compare(test.getExpectedReturn(), actualReturn);
    }


    public TestResult(Method method, TestingLibrary.Test test, Throwable actualThrowable) {
        this.method = method;
        this.test = test;
        this.actualThrowable = actualThrowable;

        @SuppressWarnings("rawtypes")
        Class expectedExceptionType = test.getExpectedException();

        // isInstance also accepts subclasses, so an expected RuntimeException passes for a thrown
        // IllegalStateException; it is false for null, so a call that returned normally fails.
        isPassing = expectedExceptionType != null && expectedExceptionType.isInstance(actualThrowable);

        if (actualThrowable != null) {
            // Empties the throwable's own stack trace, which is what formatStackTraceOutput later
            // prints.
            actualThrowable.setStackTrace(new StackTraceElement[0]);
        }
    }


    public boolean isPassing() {
        return this.isPassing;
    }

    public String getTestOutput() {
        // Starts with the call as getMethodNameWithParams renders it, using the Test's stored
        // arguments.
        String output = "Running " + TestingLibrary.getMethodNameWithParams(method.getName(), test.getArgs()) + ".";

        if (!isPassing) {
            output = output + TEST_FAILED;
        }
        
        output = output + NEWLINE;

        // A null expected exception selects the value branch, so an expected return of null
        // prints too. Otherwise the test was built with an expected exception.
        if (test.getExpectedException() == null) {
            if (actualThrowable == null) { // return value, no exception
                output = output + TAB + "Expected value: " + formatObjectOutput(test.getExpectedReturn()) + NEWLINE; 
                output = output + TAB + "Actual value: " + formatObjectOutput(actualReturn) + NEWLINE;
                // Notes are added only on mismatches, so a passing test prints none.
                for (String note : compareNotes) {
                    output = output + note + NEWLINE;
                }
            } else { // exception 
                output = output + TAB + "An unexpected " + actualThrowable.getClass().getName() + " occurred";
                // The message is added only when it is non-empty, so a bare exception prints just
                // its class name.
                if (actualThrowable.getMessage() != null && !actualThrowable.getMessage().isEmpty()) {
                    output = output + ": " + NEWLINE + TAB + actualThrowable.getMessage();
                }
                output = output + "." + NEWLINE; 
                output = output + formatStackTraceOutput(actualThrowable.getStackTrace());
            }
        } else {
            String expectedExceptionType = test.getExpectedException().getName();
            if (isPassing) {
                output = output + TAB + "Caught the expected " + expectedExceptionType + "." + NEWLINE; 
            } else {
                output = output + TAB + "Expected " + expectedExceptionType + " was not thrown." + NEWLINE;
                if (actualReturn != null) {
                    output = output + TAB + "Returned: " + formatObjectOutput(actualReturn) + NEWLINE;
                } else if (actualThrowable != null) {
                    output = output + TAB + "A " + actualThrowable.getClass().getName() + " occurred instead." + NEWLINE;
                    output = output + formatStackTraceOutput(actualThrowable.getStackTrace());
                }
            }
        }
        return output;
    }
    

    /**
     * Dispatch follows the expected value: nulls match only each other, two arrays go to the
     * Object[] overload because convertArray returns Object[], and a Map expectation goes to the
     * Map overload. For Doubles, 0.1 + 0.2 against 0.3 differs by about 5.5e-17 and passes, while
     * 1.0 against 1.002 differs by 0.002 and fails.
     */
    private boolean compare(Object expected, Object actual) {
        if (expected == null || actual == null) {
            return expected == null && actual == null;
        } else if (expected.getClass().isArray()
               &&  actual.getClass().isArray()) { 
            return compare(TestingLibrary.convertArray(expected), TestingLibrary.convertArray(actual));
        } else if (expected instanceof Map) {
            return compare(((Map<Object, Object>) expected), ((Map<Object, Object>) actual));
        } else if (expected instanceof String) {
            if (expected.equals(actual)) { 
                return true; 
            } else {
                // "Hello" against "hello" still fails but adds STRING_DIFFERS_CASE_ONLY.
                if (((String) expected).equalsIgnoreCase(((String) actual))) {
                    compareNotes.add(STRING_DIFFERS_CASE_ONLY);
                }
                return false;
            }
        } else if (expected instanceof Double) {
            return (Math.abs((Double)expected - (Double)actual) < DOUBLE_FUDGE_FACTOR);
        } else {
            return expected.equals(actual);
        }
    }

    /**
     * deepEquals also compares nested arrays by content. On a mismatch, elements are matched as
     * multisets in both directions: expected [1, 2, 2] against actual [1, 2] leaves 2 missing and
     * nothing extra, while [1, 2, 3] against [3, 2, 1] leaves both empty, so only the order note
     * is added.
     */
    private boolean compare(Object[] expected, Object[] actual) {

        if (Arrays.deepEquals(expected, actual)) {
            return true;
        }

        Object[] missingInActual = findExtraArrayElements(actual, expected);
        Object[] extraInActual = findExtraArrayElements(expected, actual);

        if (missingInActual.length == 0 && extraInActual.length == 0) {
            compareNotes.add(ARRAY_DIFFERS_ORDER_ONLY);
        } else {
            if (missingInActual.length == 1) {
                compareNotes.add("Note: The value " + formatObjectOutput(missingInActual[0]) + " was expected but not found in the array.");
            } else if (missingInActual.length > 1) {
                compareNotes.add("Note: The values " + formatArrayElementOutput(missingInActual) + " were expected but not found in the array.");
            }

            if (extraInActual.length == 1) {
                compareNotes.add("Note: The value " + formatObjectOutput(extraInActual[0]) + " was not expected but present in the array.");
            } else if (extraInActual.length > 1) {
                compareNotes.add("Note: The values " + formatArrayElementOutput(extraInActual) + " were not expected but present in the array.");
            }
        }
        
        return false;
    }

    /**
     * Values are checked only for expected keys, and a key whose actual value is null counts as
     * missing. Example: expected {a=1, b=2} against actual {a=1, b=3, c=4} notes b as having an
     * unexpected value and, from the key multiset difference, c as not expected.
     */
    private boolean compare(Map<Object, Object> expected, Map<Object, Object> actual) {

        if (expected.equals(actual)) {
            return true;
        }

        List<Object> missingInActual = new ArrayList<>();
        List<Object> wrongValue = new ArrayList<>();

        for (Object key : expected.keySet()) {
            if (actual.get(key) != null) {
                if (! actual.get(key).equals(expected.get(key))) {
                    wrongValue.add(key);   
                }
            } else {
                missingInActual.add(key);
            }
        }

        if (wrongValue.size() == 1) {
            compareNotes.add("Note: The key " + formatObjectOutput(wrongValue.get(0)) + " has an unexpected value.");
        } else if (wrongValue.size() > 1) {
            compareNotes.add("Note: The keys " + formatArrayElementOutput(wrongValue.toArray()) + " have unexpected values.");
        }

        if (missingInActual.size() == 1) {
            compareNotes.add("Note: The key " + formatObjectOutput(missingInActual.get(0)) + " was expected but not found in the Map.");
        } else if (missingInActual.size() > 1) {
            compareNotes.add("Note: The keys " + formatArrayElementOutput(missingInActual.toArray()) + " were expected but not found in the Map.");
        }

        Object[] extraInActual = findExtraArrayElements(expected.keySet().toArray(), actual.keySet().toArray());

        if (extraInActual.length == 1) {
            compareNotes.add("Note: The key " + formatObjectOutput(extraInActual[0]) + " was not expected but present in the Map.");
        } else if (extraInActual.length > 1) {
            compareNotes.add("Note: The keys " + formatArrayElementOutput(extraInActual) + " were not expected but present in the Map.");
        }

        return false;
    }

    /**
     * Returns the elements of array2 left after removing one deepEquals match for each element of
     * array1, so array2 minus array1 counting duplicates; the nested loop's work grows with the
     * product of the lengths.
     */
    private Object[] findExtraArrayElements(Object[] array1, Object[] array2) {

        List<Object> extra = new ArrayList<>(Arrays.asList(array2));

        // NOTE: Nested loop
        for (Object expected : array1) {
            for (int i = 0; i < extra.size(); i++) {
                if (Objects.deepEquals(expected, extra.get(i))) {
                    extra.remove(i);
                    break;
                }
            }
        }
        return extra.toArray();
    }

    /**
     * Joins items as an English list: one item gives 1, two give 1 and 2, three give 1, 2, and 3
     * with the serial comma.
     */
    private String formatArrayElementOutput(Object[] array) {
        String output = "";
        for (int i = 0; i < array.length; i++) {
                if (i == 0) {
                    output = output + formatObjectOutput(array[i]);
                } else if (i < array.length - 1) {
                    output = output + ", " + formatObjectOutput(array[i]);
                } else {
                    if (array.length > 2) {
                        output = output + ",";
                    }

                    output = output + " and " + formatObjectOutput(array[i]);
                }
        }
        return output;

    }

    /**
     * Strings are not quoted here, so a String key or value prints bare in notes; arrays are boxed
     * through convertArray and Lists converted with toArray before formatArrayOutput.
     */
    private String formatObjectOutput(Object object) {
        String result = "";
        if (object == null) {
            result = "null";
        } else if (object.getClass().isArray()) {
            Object[] array = TestingLibrary.convertArray(object);
            result = formatArrayOutput(array);
        } else if (object instanceof List) {
            Object[] list = ((List<Object>)object).toArray();
            result = formatArrayOutput(list);
        } else if (object instanceof Map) {
            result = formatMapOutput(((Map<Object, Object>) object));
        } else {
            result = object.toString();
        }
        return result;
    }

    private String formatArrayOutput(Object[] array) {
        String result = "";
        if (array.length == 0) {
            result = "[]";
        } else if (array[0] instanceof String) {
            result = "[";
            for (int i = 0; i < array.length; i++) {
                if (i == 0) {
                    result = result + "\"" + array[i] + "\"";
                } else {
                    result = result + ", " + "\"" + array[i] + "\"";
                }
            }
            result = result + "]";
        } else {
            result = Arrays.deepToString(array);
        }
        return result;
    }

    private String formatMapOutput(Map<Object, Object> map) {
        String result = "";
        if (map.isEmpty()) {
            result = "{}";
        } else {
            // Starts on a new line so the map prints as an indented block under its label, one
            // entry per line with commas between entries, in keySet order; String keys and values
            // are quoted.
            result = NEWLINE + TAB + "{" + NEWLINE;

            List<Object> keys = new ArrayList<>(map.keySet());
            for (int i = 0; i < keys.size(); i++) {
                Object key = keys.get(i);
                if (key instanceof String) {
                    result = result + TAB + TAB + "\"" + key + "\": ";
                } else {
                    result = result + TAB + TAB + key + ": ";
                }

                Object value = map.get(key);
                if (value instanceof String) {
                    result = result + "\"" + value + "\"";
                } else {
                    result = result + value;
                }

                if (i < keys.size() - 1) {
                    result = result + "," + NEWLINE;
                }
            }

            result = result + NEWLINE + TAB + "}";
        }
        return result;
    }

    private String formatStackTraceOutput(StackTraceElement[] stackTraceElements) {
        String output = "";
        for (StackTraceElement elm : stackTraceElements) {
            output = output + elm.toString() + NEWLINE;
        }
        return output;
    }
}
