/*
 * Builds a report for hashCode by hand, from TestResults with chosen expected and actual values,
 * without calling runTestSuite. Each test sets TestSuiteResult's display options and then compares
 * getTestOutput.
 */
package com.elnorio.testing.output;

import static org.junit.Assert.assertEquals;

import com.elnorio.testing.TestingLibrary.Test;

import java.lang.reflect.Method;

import org.junit.Before;

/**
 * Builds a report from results directly, with the options of TestSuiteResult.
 */
public class TestSuiteResultTest {
    private TestSuiteResult suiteResult = new TestSuiteResult("hashCode");

    @Before
    public void addTwoFailingGroups() throws NoSuchMethodException {
        Method method = Object.class.getMethod("hashCode");
        TestGroupResult first = new TestGroupResult("first");
        // Expected 1, actual 1: a passing result that sits in a group made failing by the next
        // result.
        first.addTestResult(new TestResult(method, new Test(new Object[0], 1), 1));
        first.addTestResult(new TestResult(method, new Test(new Object[0], 1), 2));
        TestGroupResult second = new TestGroupResult("second");
        // Expected 3, actual 4: "second" fails, so two groups fail and none pass.
        second.addTestResult(new TestResult(method, new Test(new Object[0], 3), 4));
        suiteResult.addTestGroupResult(first);
        suiteResult.addTestGroupResult(second);
    }

    @org.junit.Test
    public void hidesPassingDetailsAndShowsEveryFailingGroup() {
        // Together, these options drop the passing hashCode() line from "first" and give "second"
        // full details instead of the suppression line.
        suiteResult.setHidePassingDetails(true);
        suiteResult.setHideAdditionalFailures(false);
        String failed = " *** Test failed. ***\n";
        assertEquals("Testing method hashCode:\n   \u274C first\n   \u274C second\n\n0 passing\n2 failing\n\n"
                     + "Failure details for test case \"first\":\n"
                     + "Running hashCode()." + failed + "   Expected value: 1\n   Actual value: 2\n\n"
                     + "Failure details for test case \"second\":\n"
                     + "Running hashCode()." + failed + "   Expected value: 3\n   Actual value: 4\n",
                     suiteResult.getTestOutput());
    }
}
