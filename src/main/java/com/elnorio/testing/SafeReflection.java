package com.elnorio.testing;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reflection lookups that return null instead of throwing when the class has no such public
 * member.
 */
public class SafeReflection {

    private SafeReflection () {}

    /**
     * Returns the public method with this name and these parameter types, or null.
     */
    public static Method getMethod(Class<?> klass, String methodName, Class<?>[] parameterTypes) {
        try {
            return klass.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Returns the public no-argument constructor, or null.
     */
    public static Constructor<?> getConstructor(Class<?> klass) {
        try {
            return klass.getConstructor();
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
