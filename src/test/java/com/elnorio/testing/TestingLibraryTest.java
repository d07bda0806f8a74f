/*
 * Runs suites against the nested Target class and compares what they print, plus any TestFailure
 * message, with the expected report text. The group and suite helpers build the input, run
 * captures System.out, and harnessError follows the path where the harness itself fails and throws
 * TestError. Target.calls is static, so its count carries across suites and must be reset before a
 * test counts on it.
 */
package com.elnorio.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elnorio.testing.TestingLibrary.Test;
import com.elnorio.testing.TestingLibrary.TestGroup;
import com.elnorio.testing.TestingLibrary.TestSuite;
import com.elnorio.testing.output.TestSuiteResult;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs suites through TestingLibrary.runTestSuite as a caller does, and checks the printed report.
 */
public class TestingLibraryTest {
    /**
     * Parameter types of add and div, shared by every suite that tests them.
     */
    private static final Class<?>[] TWO_INTS = {int.class, int.class};

    /**
     * The class that every suite below tests.
     */
    public static class Target {
        /**
         * Static, so it counts add calls across all Target instances and all suites until reset.
         */
        static int calls;

        public int add(int a, int b) {
            calls++;
            return a + b;
        }

        public int div(int a, int b) {
            return a / b;
        }

        public Object echo(Object value) {
            return value;
        }

        /**
         * Changes all three arguments before returning. passesCopiesOfArraysListsAndMaps checks
         * that the printed call still shows the values from before the change.
         */
        public int change(int[] array, List<Object> list, Map<Object, Object> map) {
            array[0] = 9;
            list.add(9);
            map.put("k", 9);
            return 9;
        }
    }

    @org.junit.Test
    public void runsGroupsInOrderAndDetailsTheFirstFailingGroup() {
        // Reset first, because the later count of 5 must include only calls from this test.
        Target.calls = 0;
        List<TestGroup> passingGroups = Arrays.asList(group("adds", new Test(new Object[]{1, 2}, 3)));
        assertEquals("Testing method add:\n   \u2714 adds\n\n1 passing\n0 failing\n",
                     run(new TestSuite(passingGroups, Target.class, "add", int.class, int.class)));

        // Two groups fail here, but the details that follow cover only "wrong", the first failing
        // group. "also wrong" is replaced by the DETAILS_SUPPRESSED line.
        String output = run(suite("add", TWO_INTS,
                                  group("small", new Test(new Object[]{1, 1}, 2)),
                                  group("wrong", new Test(new Object[]{1, 1}, 2), new Test(new Object[]{2, 2}, 5)),
                                  group("also wrong", new Test(new Object[]{0, 0}, 1))));
        // The passing first test of "wrong" is listed with its values, and only the second is
        // marked as failed.
        assertEquals("Testing method add:\n   \u2714 small\n   \u274C wrong\n   \u274C also wrong\n\n1 passing\n2 failing\n\n"
                     + "Failure details for test case \"wrong\":\n"
                     + "Running add(1, 1).\n   Expected value: 2\n   Actual value: 2\n"
                     + "Running add(2, 2). *** Test failed. ***\n   Expected value: 5\n   Actual value: 4\n\n"
                     + TestSuiteResult.DETAILS_SUPPRESSED + "\n" + TestFailure.SEE_PREVIOUS_OUTPUT, output);
        // 1 call from the first suite plus 1 + 2 + 1 from the second gives 5, so every test runs,
        // including those in groups after the first failure.
        assertEquals(5, Target.calls);
    }

    @org.junit.Test
    public void explainsMismatchesWithNotes() {
        // echo returns its argument unchanged, so each argument is the actual value and the second
        // constructor value is the expected one. The pairs are chosen so that each kind of note
        // appears.
        String output = run(suite("echo", new Class<?>[]{Object.class}, group("notes",
            new Test(new Object[]{new int[]{2, 1}}, new int[]{1, 2}),
            new Test(new Object[]{new int[]{1, 5}}, new int[]{1, 2, 3, 4}),
            new Test(new Object[]{"Hello"}, "hello"),
            new Test(new Object[]{"x"}, (Object) null),
            new Test(new Object[]{0.1 + 0.2}, 0.3),
            new Test(new Object[]{0.302}, 0.3),
            new Test(new Object[]{Map.of("a", 9, "b", 2, "d", 4)}, Map.of("a", 1, "b", 2, "c", 3)),
            new Test(new Object[]{new int[][]{{2, 0}, {0, 0}}}, new int[][]{{2, 0}, {0, 0}}),
            new Test(new Object[]{new int[][]{{3, 0}, {0, 0}, {0, 0}}}, new int[][]{{3, 0}, {0, 0}, {0, 1}}))));
        assertTrue(output, output.contains("Note: The array contains the correct items, but in the wrong order.\n"));
        assertTrue(output, output.contains("Note: The values 2, 3, and 4 were expected but not found in the array.\n"
                                           + "Note: The value 5 was not expected but present in the array.\n"));
        assertTrue(output, output.contains("Note: The String differs only in case.\n"));
        assertTrue(output, output.contains("Running echo(\"x\"). *** Test failed. ***\n   Expected value: null\n   Actual value: x\n"));
        // 0.1 + 0.2 prints as 0.30000000000000004 yet passes against 0.3, while 0.302 fails, so
        // the comparison allows that tiny gap but not a difference of 0.002.
        assertTrue(output, output.contains("Running echo(0.30000000000000004).\n"));
        assertTrue(output, output.contains("Running echo(0.302). *** Test failed. ***\n"));
        assertTrue(output, output.contains("Note: The key a has an unexpected value.\n"
                                           + "Note: The key c was expected but not found in the Map.\n"
                                           + "Note: The key d was not expected but present in the Map.\n"));
        // Nested arrays with equal contents pass, which shows that they are compared by content,
        // not by identity.
        assertTrue(output, output.contains("Running echo([[2, 0], [0, 0]]).\n"));
        // Rows of a 2D array are matched as whole values: the missing expected row [0, 1] and the
        // extra [0, 0] are each reported.
        assertTrue(output, output.contains("Note: The value [0, 1] was expected but not found in the array.\n"
                                           + "Note: The value [0, 0] was not expected but present in the array.\n"));
    }

    @org.junit.Test
    public void checksTheExpectedException() {
        // ArithmeticException from 1 / 0 satisfies the RuntimeException expectation but not
        // IllegalStateException, and 4 / 2 throws nothing.
        String output = run(suite("div", TWO_INTS, group("throws",
            new Test(new Object[]{1, 0}, RuntimeException.class),
            new Test(new Object[]{1, 0}, IllegalStateException.class),
            new Test(new Object[]{4, 2}, ArithmeticException.class))));
        // endsWith: "throws" is the only group, so its details close the report, just before the
        // TestFailure message.
        assertTrue(output, output.endsWith("Failure details for test case \"throws\":\n"
                                           + "Running div(1, 0).\n   Caught the expected java.lang.RuntimeException.\n"
                                           + "Running div(1, 0). *** Test failed. ***\n"
                                           + "   Expected java.lang.IllegalStateException was not thrown.\n"
                                           + "   A java.lang.ArithmeticException occurred instead.\n"
                                           + "Running div(4, 2). *** Test failed. ***\n"
                                           + "   Expected java.lang.ArithmeticException was not thrown.\n"
                                           + TestFailure.SEE_PREVIOUS_OUTPUT));
    }

    @org.junit.Test
    public void reportsAnUnexpectedException() {
        // Expects the value 0, but the division throws, so the report shows the exception message
        // on its own line.
        String output = run(suite("div", TWO_INTS, group("divides", new Test(new Object[]{1, 0}, 0))));
        assertTrue(output, output.contains("Running div(1, 0). *** Test failed. ***\n"
                                           + "   An unexpected java.lang.ArithmeticException occurred: \n   / by zero.\n"));
    }

    @org.junit.Test
    public void stopsOnHarnessErrorsWithTheReasonAsCause() {
        // Each case must fail with UNEXPECTED_TESTING_ERROR, and the specific reason is carried as
        // the cause: here, add is looked up under a name that Target lacks.
        assertEquals(TestError.CANNOT_INVOKE_METHOD, harnessError(Target.class, "missing", TWO_INTS).getMessage());
        // Integer has no public no-argument constructor, so no instance can be made to call
        // intValue on.
        assertEquals("Cannot create instance of class to test. No default constructor found.",
                     harnessError(Integer.class, "intValue", new Class<?>[0]).getMessage());
        // The String "x" cannot be passed as an int parameter. The cause message ends with the
        // call written as in source.
        assertEquals(TestError.UNEXPECTED_METHOD_ERROR + " Method signature: add(\"x\", 2)",
                     harnessError(Target.class, "add", TWO_INTS, new Test(new Object[]{"x", 2}, 2)).getMessage());
    }

    @org.junit.Test
    public void describesCallsLikeJavaLiterals() {
        // Map.of with one entry keeps the printed map order fixed.
        Object[] args = {"s", 'c', String.class, new int[]{1, 2}, new String[][]{{"a"}}, Map.of(1, "x"), null};
        // Strings are double-quoted, chars single-quoted, classes shown by simple name, arrays in
        // brackets at any depth, and maps as {key: value}.
        assertEquals("f(\"s\", 'c', String, [1, 2], [[\"a\"]], {1: \"x\"}, null)", TestingLibrary.getMethodNameWithParams("f", args));
        assertEquals("f()", TestingLibrary.getMethodNameWithParams("f", new Object[0]));
    }

    @org.junit.Test
    public void passesCopiesOfArraysListsAndMaps() {
        // Mutable ArrayList and HashMap, because change writes into the list and the map it
        // receives.
        Object[] args = {new int[]{1}, new ArrayList<>(List.of(1)), new HashMap<>(Map.of("k", 1))};
        String output = run(suite("change", new Class<?>[]{int[].class, List.class, Map.class},
                                  group("changes its arguments", new Test(args, 0))));
        // The call is printed with [1], [1] and {"k": 1}, the values from before change wrote 9
        // into them, so the method received copies.
        assertTrue(output, output.contains("Running change([1], [1], {\"k\": 1}). *** Test failed. ***\n"));

        // A list from Arrays.asList copies to an equal list.
        assertEquals(List.of(1, 2), TestingLibrary.createDeepCopyList(Arrays.asList(1, 2)));
        // The immutable lists from List.of and the empty Map.of are expected to fail with
        // TestError instead of copying.
        assertThrows(TestError.class, () -> TestingLibrary.createDeepCopyList(List.of(1)));
        assertThrows(TestError.class, () -> TestingLibrary.createDeepCopyMap(Map.of()));
    }

    private static TestGroup group(String description, Test... tests) {
        return new TestGroup(description, Arrays.asList(tests));
    }

    private static TestSuite suite(String methodName, Class<?>[] methodParameters, TestGroup... groups) {
        return new TestSuite(Target.class, methodName, methodParameters, Arrays.asList(groups));
    }

    /**
     * Returns what the suite printed, followed by the message of the TestFailure it threw, if any.
     */
    private static String run(TestSuite suite) {
        // Restored in finally, so later tests print to the real stream even if the suite throws
        // something other than TestFailure.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush and UTF-8, so the check and cross marks decode back to the same text compared
        // in the assertions.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            TestingLibrary.runTestSuite(suite);
            // A suite where every group passes throws nothing, so only the printed report is
            // returned.
            return printed.toString(StandardCharsets.UTF_8);
        } catch (TestFailure e) {
            return printed.toString(StandardCharsets.UTF_8) + e.getMessage();
        } finally {
            System.setOut(out);
        }
    }

    /**
     * Returns the cause of the TestError that the suite throws.
     */
    private static Throwable harnessError(Class<?> klass, String methodName, Class<?>[] methodParameters, Test... tests) {
        // Harness errors are TestError, a separate type from the TestFailure that run catches.
        TestError error = assertThrows(TestError.class, () -> TestingLibrary.runTestSuite(
            new TestSuite(klass, methodName, methodParameters, Arrays.asList(group("group", tests)))));
        assertEquals(TestingLibrary.UNEXPECTED_TESTING_ERROR, error.getMessage());
        return error.getCause();
    }
}
