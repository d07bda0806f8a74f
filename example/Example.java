import com.elnorio.testing.TestingLibrary;
import com.elnorio.testing.TestingLibrary.Test;
import com.elnorio.testing.TestingLibrary.TestGroup;
import com.elnorio.testing.TestingLibrary.TestSuite;

import java.util.Arrays;

/**
 * Runs a small suite against a method with a deliberate mistake. The report shows one failing
 * group, and the run ends in TestFailure.
 */
public class Example {

    public static class Calculator {
        /**
         * Meant to return the larger value, but always returns the first one.
         */
        public int max(int a, int b) {
            return a;
        }
    }

    public static void main(String[] args) {
        TestGroup firstLarger = new TestGroup("first value is larger");
        firstLarger.addTest(new Test(new Object[]{5, 3}, 5));
        firstLarger.addTest(new Test(new Object[]{0, -4}, 0));

        TestGroup secondLarger = new TestGroup("second value is larger");
        secondLarger.addTest(new Test(new Object[]{2, 9}, 9));

        TestGroup equal = new TestGroup("values are equal");
        equal.addTest(new Test(new Object[]{7, 7}, 7));

        TestingLibrary.runTestSuite(new TestSuite(Arrays.asList(firstLarger, secondLarger, equal),
                                                  Calculator.class, "max", int.class, int.class));
    }
}
