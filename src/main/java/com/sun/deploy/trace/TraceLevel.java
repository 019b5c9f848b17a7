/*
 * Two fixed trace kinds, with no others possible; toString yields the name Trace.println puts
 * before each message.
 */
package com.sun.deploy.trace;

/**
 * The kind of a trace message.
 */
public class TraceLevel {

    public static final TraceLevel BASIC = new TraceLevel("basic");
    public static final TraceLevel RULESET = new TraceLevel("ruleset");

    private String name;

    private TraceLevel(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
