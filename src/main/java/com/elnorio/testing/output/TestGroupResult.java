/*
 * Collects the results of one test group and renders its section of the report. isPassing starts
 * true and is combined with each added result, so an empty group passes and any failure sticks.
 */
package com.elnorio.testing.output;

import java.util.ArrayList;
import java.util.List;

public class TestGroupResult {
    protected static final String NEWLINE = System.lineSeparator();

    private boolean isPassing;
    private String testGroupDescription;
    private List<TestResult> testResults;

    public TestGroupResult(String testGroupDescription) {
        this.testGroupDescription = testGroupDescription;
        testResults = new ArrayList<>();
        isPassing = true;
    }

    public void addTestResult(TestResult testResult) {
        testResults.add(testResult);
        isPassing = isPassing && testResult.isPassing();
    }

    public boolean isPassing() {
        return this.isPassing;
    }

    public String getTestGroupDescription() {
        return this.testGroupDescription;
    }

    public String getTestOutput(boolean hidePassing) {
        String output = "";
        // With hidePassing the passing tests are skipped below, so the heading says failure
        // details even for a group that passed.
        if (! isPassing() || hidePassing) {
            output = "Failure details for test case \"" + testGroupDescription + "\":" + NEWLINE;
        } else {
            output = "Details for test case \"" + testGroupDescription + "\":" + NEWLINE;
        }

        for (TestResult result : testResults) {
            if (result.isPassing() && hidePassing) {
                continue;
            }
            output = output + result.getTestOutput();
        }
        return output;
    }
}
