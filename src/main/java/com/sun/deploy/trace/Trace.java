package com.sun.deploy.trace;

/**
 * Trace output: written to System.err when the system property
 * deployment.trace is true, and dropped otherwise.
 */
public class Trace {

    private static boolean isEnabled() {
        // Read on every call, so setting the property while running takes effect at once.
        return Boolean.getBoolean("deployment.trace");
    }

    public static void println(String message, TraceLevel level) {
        if (isEnabled()) {
            // Example: "ruleset: downloading " followed by the URL.
            System.err.println(level + ": " + message);
        }
    }

    public static void println(String message) {
        println(message, TraceLevel.BASIC);
    }

    // an exception that was caught and not rethrown
    public static void ignored(Exception e) {
        if (isEnabled()) {
            // The stack trace goes to System.err, like println.
            e.printStackTrace();
        }
    }
}
