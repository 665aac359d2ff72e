/*
 * Immutable value holding an event name, a counter name, a scope and a count. Stores return a new
 * Counter for each change instead of altering one. fullName joins the event and counter names with
 * a dot, so "open" and "count" give "open.count", the key that stores use.
 */
package com.telriro.blytics.model;

/**
 * A named count kept for one event, in the session (SCOPE_SESSION) or across sessions
 * (SCOPE_GLOBAL).
 */
public class Counter {
    public static final int SCOPE_SESSION = 1;
    public static final int SCOPE_GLOBAL = 2;

    private final String eventName;
    private final String name;
    private final int scope;
    private final int value;

    public Counter(String eventName, String name, int scope, int value) {
        this.eventName = eventName;
        this.name = name;
        this.scope = scope;
        this.value = value;
    }

    public static String fullName(String eventName, String name) {
        return eventName + "." + name;
    }

    public String getFullName() {
        return fullName(eventName, name);
    }

    public String getEventName() {
        return eventName;
    }

    public String getName() {
        return name;
    }

    public int getScope() {
        return scope;
    }

    public int getValue() {
        return value;
    }
}
