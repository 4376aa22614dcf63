package com.welbenex.ecs.exec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Global runtime parameters (e.g. "3270Charset", "JVM-ERROR-EXIT"), shared by all threads.
 * A parameter never set is looked up in the system properties.
 */
public class RuntimeEnvironment {
    private static final Map<String, String> globalParameters = new ConcurrentHashMap<>();

    public static void setGlobalParameter(String name, String value) {
        // Removing the parameter lets lookups fall back to the system property again.
        if (value == null) {
            globalParameters.remove(name);
        } else {
            globalParameters.put(name, value);
        }
    }

    public static String getGlobalParameter(String name) {
        String value = globalParameters.get(name);
        // A global parameter wins over a system property of the same name.
        return value != null ? value : System.getProperty(name);
    }
}
