/*
 * Runs a set of argument lists against one method of a class through reflection and prints a
 * report. runTestSuite builds an instance with a no-argument constructor, looks up the method,
 * then invokes it once per Test in each TestGroup in list order. The TestResult objects go into
 * the group and suite results of the output package. Arguments first pass through convertArray,
 * which copies array, ArrayList and HashMap arguments, so the tested method works on copies of
 * those containers. Harness problems raise TestError; failing tests raise TestFailure after the
 * report prints.
 */
package com.elnorio.testing;

import com.elnorio.testing.output.TestGroupResult;
import com.elnorio.testing.output.TestResult;
import com.elnorio.testing.output.TestSuiteResult;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestingLibrary {
    /**
     * Outer message that runTestSuite puts around any harness TestError, keeping the specific
     * error as the cause.
     */
    public static final String UNEXPECTED_TESTING_ERROR = "An unexpected testing error occurred. This often indicates a problem in the test or that the provided code was modified in an unexpected way.";

    private TestingLibrary () {}

    public static class TestGroup {
        private String description;
        private List<Test> tests;

        public TestGroup(String description) {
            this(description, new ArrayList<Test>());
        }

        /**
         * Keeps the given list itself, so addTest appends to the caller's list.
         */
        public TestGroup(String description, List<Test> tests) {
            this.description = description;
            this.tests = tests;
        }

        public void addTest(Test test) {
            tests.add(test);
        }
    }

    /**
     * A null expectedException is what marks a value test in runTest and TestResult; each
     * constructor sets only one of the two expectations.
     */
    public static class Test {
        private Object[] args;
        private Object expectedReturn;
        @SuppressWarnings("rawtypes") 
        private Class expectedException;


        public Test(Object[] args, Object expectedReturn) {
            this.args = args;
            this.expectedReturn = expectedReturn;
        }

        /**
         * Also chosen for a literal null, since Class is more specific than Object; both
         * expectations then stay null, which runs as a value test expecting null.
         */
        @SuppressWarnings("rawtypes") 
        public Test(Object[] args, Class expectedException) {
            this.args = args;
            this.expectedException = expectedException;
        }

        public Object[] getArgs() {
            return args;
        }

        public Object getExpectedReturn() {
            return expectedReturn;
        }

        @SuppressWarnings("rawtypes") 
        public Class getExpectedException() {
            return expectedException;
        }
    }

    public static class TestSuite {
        @SuppressWarnings("rawtypes") 
        private Class klass; 
        private String methodName;
        private Class<?>[] methodParameters;
        private List<TestGroup> testGroups;

        public TestSuite(@SuppressWarnings("rawtypes") Class klass,
                         String methodName,
                         Class<?>[] methodParameters,
                         List<TestGroup> testGroups) {
            this.klass = klass;
            this.methodName = methodName;
            this.methodParameters = methodParameters;
            this.testGroups = testGroups;
        }

        /**
         * Same fields with groups first and the parameter types as varargs; passing no types gives
         * an empty array.
         */
        public TestSuite(List<TestGroup> testGroups,
                         @SuppressWarnings("rawtypes") Class klass,
                         String methodName,
                         Class ... methodArgTypes
                        ) {
            this.klass = klass;
            this.methodName = methodName;
            this.testGroups = testGroups;
            this.methodParameters = methodArgTypes;
        }
    }

    /**
     * The report is printed before TestFailure is thrown, so details appear for failing suites
     * too.
     */
    public static void runTestSuite(TestSuite testSuite) {
        try {
            Object instance = createClassInstance(testSuite);
            Method method = getTestMethod(testSuite);
            TestSuiteResult result = generateTestSuiteResult(testSuite, instance, method);

            String output = result.getTestOutput();

            System.out.print(output);

            if (!result.isPassing()) {
                throw new TestFailure();
            }
        } catch (TestError e) {
            // TestFailure is not a TestError, so only harness errors are rewrapped here.
            throw new TestError(UNEXPECTED_TESTING_ERROR, e);
        }
    }

    /**
     * A TestError from any single test aborts the whole suite, and the results gathered so far are
     * never printed.
     */
    private static TestSuiteResult generateTestSuiteResult(TestSuite testSuite, Object instance, Method method) {
        TestSuiteResult result = new TestSuiteResult(testSuite.methodName);
        for (TestGroup testGroup : testSuite.testGroups) {
            TestGroupResult groupResult = new TestGroupResult(testGroup.description);
            result.addTestGroupResult(groupResult);
            for (Test test : testGroup.tests) {
                TestResult testResult = runTest(instance, method, test);
                groupResult.addTestResult(testResult);
            }
        }
        return result;
    }

    /**
     * When an exception is expected but the call returns normally, the result gets a null
     * throwable, which fails because null is never an instance of the expected type.
     */
    private static TestResult runTest(Object instance, Method method, Test test) throws TestError {
        TestResult result;
        try {
            Object[] testArgs = convertArray(test.args);
            Object returnValue = method.invoke(instance, testArgs);

            if (test.expectedException == null) {
                result = new TestResult(method, test, returnValue);
            } else {
                result = new TestResult(method, test, (Throwable)null);
            }
        } catch (InvocationTargetException e) {
            // The target exception is what the tested method threw; without one the failure is
            // treated as an invocation problem instead of a test outcome.
            if (e.getTargetException() == null) {
                throw new TestError(TestError.CANNOT_INVOKE_METHOD + " Method signature: " + getMethodNameWithParams(method.getName(), test.args), e);
            }
            result = new TestResult(method, test, e.getCause());
        } catch (Exception e) {
            // Other reflective failures, such as arguments that do not fit the parameter types,
            // stop the suite rather than failing one test.
            throw new TestError(TestError.UNEXPECTED_METHOD_ERROR + " Method signature: " + getMethodNameWithParams(method.getName(), test.args), e);
        }
        return result;
    }

    @SuppressWarnings("rawtypes")
    private static Method getTestMethod(TestSuite testSuite) throws TestError {
        Method method = SafeReflection.getMethod(testSuite.klass, testSuite.methodName, testSuite.methodParameters);
        if (method == null) {
            throw new TestError(TestError.CANNOT_INVOKE_METHOD);
        }
        return method;
    }

    /**
     * The TestError for a null constructor is an Error, not an Exception, so the catch lets it
     * through with its own message; reflective failures, including exceptions from the
     * constructor, become CANNOT_CREATE_CLASS.
     */
    @SuppressWarnings("rawtypes")
    private static Object createClassInstance(TestSuite testSuite) throws TestError {
        try {
            Constructor constructor = SafeReflection.getConstructor(testSuite.klass);
            if (constructor == null) {
                throw new TestError("Cannot create instance of class to test. No default constructor found.");
            }
            return constructor.newInstance();
        } catch (Exception e) {
            throw new TestError(TestError.CANNOT_CREATE_CLASS, e);
        }
    }

    /**
     * Example: add with arguments 2, "x" and null gives add(2, "x", null). params must be non-null
     * since its length is read.
     */
    public static String getMethodNameWithParams(String methodName, Object[] params) {
        String name = methodName + "(";

        if (! (params.length == 0) ) {
            for (int i = 0; i < params.length; i++) {
                name = name + getOutputForObject(params[i]);
                if (i < params.length - 1) {
                    name = name + ", ";
                }
            }
        }
        name = name + ")";
        return name;
    }

    /**
     * Recursive: Class by simple name, String in double quotes, Character in single quotes, arrays
     * including primitive ones in brackets, Maps in braces, anything else by toString; new
     * int[]{1, 2} gives [1, 2].
     */
    private static String getOutputForObject(Object obj) {
        String output = "";
        if (obj == null) {
            output = output + "null";
        } else if (obj instanceof Class) {
            output = output + ((Class<?>) obj).getSimpleName();
        } else if (obj instanceof String) {
            output = output + "\"" + obj + "\"";
        } else if (obj instanceof Character) {
            output = output + "'" + obj + "'";
        } else if (obj.getClass().isArray()) {
            Object[] array = convertArray(obj);
            output = output + "[";
            if (array.length == 0) {
                // nothing within brackets
            } else {
                for (int i = 0; i < array.length; i++) {
                    output = output + getOutputForObject(array[i]);
                    if (i < array.length - 1) {
                        output = output + ", ";
                    }
                }
            }
            output = output + "]";
        } else if (obj instanceof Map) {
            output = output + "{";
            int entryCount = 0;
            // Entries come from a HashMap copy, so they print in its iteration order; comparing
            // the count with size skips the comma after the last one.
            Map<Object, Object> map = new HashMap<Object, Object>((Map<?, ?>)obj);
            for (Map.Entry<Object, Object> entry : map.entrySet()) {
                entryCount++;
                output = output + getOutputForObject(entry.getKey());
                output = output + ": ";
                output = output + getOutputForObject(entry.getValue());

                if (entryCount < map.size()) {
                    output = output + ", ";
                }
            }
            output = output + "}";
        } else {
            output = output + obj.toString();
        }
        return output;
    }

    /**
     * Boxes any array, primitive ones too, into an Object[] via java.lang.reflect.Array, so new
     * int[]{1, 2} becomes two Integers; a non-array makes Array.getLength throw
     * IllegalArgumentException. Only elements that are arrays or whose simple class name is
     * exactly ArrayList or HashMap are copied. A LinkedHashMap therefore passes through as is,
     * while Arrays.asList results, also named ArrayList, reach createDeepCopyList.
     */
    public static Object[] convertArray(Object arrayObject) {
        int length = Array.getLength(arrayObject);
        Object[] objectArray = new Object[length];
        for (int i = 0; i < length; i++) {
            Object obj = Array.get(arrayObject, i);
            if (obj == null) {  
                objectArray[i] = null;
            } else if (obj.getClass().isPrimitive()) {
                objectArray[i] = obj;
            } else if (obj.getClass().isArray()) {
                objectArray[i] = createDeepCopyArray(obj);
            } else if (obj.getClass().getSimpleName().equals("ArrayList")) {
                objectArray[i] = createDeepCopyList(((List<?>) obj));
            } else if (obj.getClass().getSimpleName().equals("HashMap")) {
                objectArray[i] = createDeepCopyMap(((Map<?, ?>) obj));
            } else {
                objectArray[i] = obj;
            }
        }
        return objectArray;
    }

    /**
     * Copies one level: a new array of the same component type holding the same element
     * references, so nested arrays and element objects are shared.
     */
    public static Object createDeepCopyArray(Object sourceArray) {
        Class<?> elementType = sourceArray.getClass().getComponentType();
        Object newArray = Array.newInstance(elementType, Array.getLength(sourceArray));

        for (int i = 0; i < Array.getLength(sourceArray); i++) {
            Array.set(newArray, i, Array.get(sourceArray, i));
        }

        return newArray;
    }

    /**
     * Needs a public no-argument constructor on the list's runtime class, otherwise a TestError;
     * the elements themselves are shared.
     */
    public static Object createDeepCopyList(List<?> sourceList) {
        
        try {
            Object newListObject;
            // For when sourceList is the Arrays.asList return type
            if (sourceList.getClass().getName().equals("java.util.Arrays$ArrayList")) {
                // That class has no public no-argument constructor, so the copy is a resizable
                // java.util.ArrayList.
                newListObject = new ArrayList<>();
            } else {
                Constructor<?> constructor = sourceList.getClass().getConstructor();
                newListObject = constructor.newInstance(); 
            }
            List<Object> newList = (List<Object>) newListObject;
            newList.addAll(sourceList);
            return newList;
        } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            throw new TestError("Unable to create a deep copy of list", e);
        }
    }
    
    /**
     * Same approach for maps: the runtime class's public no-argument constructor, then putAll,
     * sharing keys and values.
     */
    public static Object createDeepCopyMap(Map<?, ?> sourceMap) {
        try {
            Constructor<?> constructor = sourceMap.getClass().getConstructor();
            Map<Object, Object> newMap = (Map<Object, Object>) constructor.newInstance();
            newMap.putAll(sourceMap);
            return newMap;
        } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            throw new TestError("Unable to create a deep copy of map", e);
        }
    }
    
}
