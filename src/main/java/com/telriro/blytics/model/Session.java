/*
 * Keeps one session's counters in a map keyed by each counter's full name, so lookups by event and
 * counter name and additions from the CounterRepository base use the same key. Each instance gets
 * a random UUID string as its id and a fixed foreground flag.
 */
package com.telriro.blytics.model;

import com.telriro.blytics.CounterRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Session extends CounterRepository {
    private final String sessionId;
    private final boolean isForegroundSession;
    private Map<String, Counter> counters = new HashMap<>();

    public Session(boolean isForegroundSession) {
        this.isForegroundSession = isForegroundSession;
        this.sessionId = UUID.randomUUID().toString();
    }

    @Override
    public Counter getCounter(String event_name, String counter_name) {
        // Builds the same key that addCounter stores under; get returns null when no counter with
        // that key was added.
        final String key = Counter.fullName(event_name, counter_name);
        return counters.get(key);
    }

    @Override
    public Counter getCounter(Counter counter) {
        return getCounter(counter.getEventName(), counter.getName());
    }

    @Override
    protected void addCounter(Counter counter) {
        // A counter with the same full name replaces the earlier one.
        counters.put(counter.getFullName(), counter);
    }

    public String getId() {
        return sessionId;
    }

    public boolean isForegroundSession() {
        return isForegroundSession;
    }
}
