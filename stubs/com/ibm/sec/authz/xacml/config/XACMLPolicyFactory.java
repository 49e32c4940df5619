// Stand-in for IBM's XACML engine: the registry of custom Apply classes, per commonauthz.home.
package com.ibm.sec.authz.xacml.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class XACMLPolicyFactory {
    private static final Map<String, Map<String, Class<?>>> _functions = new ConcurrentHashMap<>();

    private XACMLPolicyFactory() {
    }

    /**
     * Policies parsed with the given commonauthz.home create an instance of the class (no-arg
     * constructor, an implementation of com.ibm.sec.authz.xacml.policy.Apply) for an Apply with this FunctionId.
     */
    public static void setClassForFunctionId(String commonauthzHome, String functionId, Class<?> cls) {
        _functions.computeIfAbsent(String.valueOf(commonauthzHome), k -> new ConcurrentHashMap<>()).put(functionId, cls);
    }

    /** The class registered for the function under that home, or null. */
    public static Class<?> getClassForFunctionId(String commonauthzHome, String functionId) {
        Map<String, Class<?>> m = _functions.get(String.valueOf(commonauthzHome));
        return m == null ? null : m.get(functionId);
    }
}
