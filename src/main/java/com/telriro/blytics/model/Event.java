/*
 * Mutable, chainable event: setParam and count return the event itself. count records a counter
 * template with value 0, bound to this event's name, and the real count is filled in when the
 * event is tracked. getParams and getCounters return the live collections, so tracking writes
 * counter values and session_id into this event's own params.
 */
package com.telriro.blytics.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An analytics event: its name, its params and the counters it increments when tracked, each sent
 * as a param under the counter's name.
 */
public class Event {
    private final String name;
    private final boolean usePrefix;
    private final Map<String, Object> params = new HashMap<>();
    private final List<Counter> counters = new ArrayList<>();

    public Event(String name, boolean usePrefix) {
        this.name = name;
        this.usePrefix = usePrefix;
    }

    /**
     * Keys are unique, so a repeated key replaces the earlier value. This includes a counter of
     * the same name that is set later during tracking.
     */
    public Event setParam(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public Event count(String counterName, int scope) {
        counters.add(new Counter(name, counterName, scope, 0));
        return this;
    }

    public String getName() {
        return name;
    }

    public boolean usePrefix() {
        return usePrefix;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public List<Counter> getCounters() {
        return counters;
    }
}
