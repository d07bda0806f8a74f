/*
 * Gathers group results for one tested method and builds the report: a heading, one pass or fail
 * line per group with totals, then details for failing groups. hideAdditionalFailures defaults to
 * true, so normally only the first failing group is detailed. hidePassingDetails defaults to false
 * and is passed to each group's output.
 */
package com.elnorio.testing.output;

import java.util.ArrayList;
import java.util.List;

public class TestSuiteResult {
    public static final String PASSED_SYMBOL = "\u2714 "; // heavy check mark ✔ with a space
    public static final String FAILED_SYMBOL = "\u274C "; // red X ❌ with a space

    public static final String DETAILS_SUPPRESSED = "* Details suppressed for other test failures. Resolve this error to get additional details.";

    private boolean hidePassingDetails = false;
    private boolean hideAdditionalFailures = true;

    protected static final String NEWLINE = System.lineSeparator();
    protected static final String TAB = "   ";

    private String testMethodName;
    private List<TestGroupResult> groupResults;

    public TestSuiteResult(String testMethodName) {
        this.testMethodName = testMethodName;
        groupResults = new ArrayList<>();
    }

    public void addTestGroupResult(TestGroupResult groupResult) {
        groupResults.add(groupResult);
    }

    /**
     * An empty suite counts as passing.
     */
    public boolean isPassing() {
        for (TestGroupResult result : groupResults) {
            if (! result.isPassing()) {
                return false;
            }
        }
        return true;
    }

    public void setHidePassingDetails(boolean hidePassingDetails) {
        this.hidePassingDetails = hidePassingDetails;
    }

    public void setHideAdditionalFailures(boolean hideAdditionalFailures) {
        this.hideAdditionalFailures = hideAdditionalFailures;
    }

    public String getTestOutput() {
        String output = "Testing method " + testMethodName + ":" + NEWLINE;

        output = output + generateTestSummary();

        // Set after the first failing group is written, so only later failures trigger
        // suppression.
        boolean loggedFailure = false;
        for (TestGroupResult result : groupResults) {
            if (! result.isPassing()) {
                if (hideAdditionalFailures) {
                    // The second failing group gets the suppression notice instead, and returning
                    // here skips every later group.
                    if (loggedFailure) {
                        output = output + NEWLINE + DETAILS_SUPPRESSED + NEWLINE; 
                        return output;
                    }
                    output = output + NEWLINE + result.getTestOutput(hidePassingDetails);
                } else {
                    output = output + NEWLINE + result.getTestOutput(hidePassingDetails);
                }
                loggedFailure = true;
            }
        }
        return output;
    }

    /**
     * Lines follow insertion order; three groups with one failure end with 2 passing and 1
     * failing.
     */
    private String generateTestSummary() {
        String output = "";
        int failedCount = 0;
        int passedCount = 0;
        for (TestGroupResult result : groupResults) {
           if (result.isPassing()) {
                output = output + TAB + PASSED_SYMBOL + result.getTestGroupDescription() + NEWLINE;
                passedCount++;
            } else {
                output = output + TAB + FAILED_SYMBOL + result.getTestGroupDescription() + NEWLINE;
                failedCount++;
            }
        }
        output = output + NEWLINE + passedCount + " passing" + NEWLINE;
        output = output + failedCount + " failing" + NEWLINE;
        return output;
    }
}
