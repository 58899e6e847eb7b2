package com.garmera.hywrecruitmentmanager.compat;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/** Checks that a native adapter implements both sides of its flight-state API. */
public final class NativeFlightContract {
    private NativeFlightContract() {}

    /** The setter and getter must be concrete instance methods with the native flight shape. */
    public static boolean implementedState(Method setter, Method getter) {
        return concreteInstance(setter) && concreteInstance(getter)
                && setter.getReturnType() == void.class
                && Arrays.equals(setter.getParameterTypes(), new Class<?>[]{boolean.class})
                && getter.getReturnType() == boolean.class
                && getter.getParameterCount() == 0;
    }

    /**
     * Null methods fail, as do static, abstract or interface-declared ones. An inherited interface
     * default method therefore does not count.
     */
    private static boolean concreteInstance(Method method) {
        return method != null && !method.getDeclaringClass().isInterface()
                && !Modifier.isStatic(method.getModifiers()) && !Modifier.isAbstract(method.getModifiers());
    }
}
