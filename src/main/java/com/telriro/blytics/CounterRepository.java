/*
 * Provides the shared read, add one, write step for counter stores, while subclasses supply lookup
 * and storage. increment is synchronized, so two calls on one repository cannot read the same
 * stored value. For example, a stored 4 becomes 5, and the value of the counter passed in is
 * ignored.
 */
package com.telriro.blytics;

import com.telriro.blytics.model.Counter;

/**
 * Stores counters by their full name; increment adds one to the stored value (a new counter starts
 * at 1).
 */
public abstract class CounterRepository {
    public abstract Counter getCounter(String event_name, String counter_name);

    public abstract Counter getCounter(Counter counter);

    protected abstract void addCounter(Counter counter);

    public synchronized Counter increment(Counter counter) {
        Counter stored = getCounter(counter);
        Counter next = new Counter(counter.getEventName(), counter.getName(), counter.getScope(),
                stored == null ? 1 : stored.getValue() + 1);
        addCounter(next);
        return next;
    }
}
