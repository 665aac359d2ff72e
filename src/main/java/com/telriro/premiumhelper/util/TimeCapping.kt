/*
 * Keeps the time of the last run, and compares it with now and the current interval on each check.
 */
package com.telriro.premiumhelper.util

/**
 * Lets an action run at most once per interval. The interval is read on each check, so a new
 * configured value applies at once.
 *
 * @param lastTime when the action last ran, in milliseconds; 0 means never
 * @param checkOnStart when false, the first check after creation passes even inside the interval
 */
class TimeCapping(
    private val intervalMillis: () -> Long,
    private var lastTime: Long = 0L,
    private var checkOnStart: Boolean = true
) {
    fun check(): Boolean {
        // The first check after creation skips the interval when checkOnStart is false, and sets
        // the flag so later checks apply it.
        if (!checkOnStart) {
            checkOnStart = true
            return true
        }
        return timeToNext() <= 0
    }

    /**
     * With lastTime 1000, an interval of 5000 and the time now at 4000, this gives 2000, so check
     * fails. With lastTime 0, the result is negative and the check passes.
     */
    fun timeToNext(): Long = lastTime + intervalMillis() - System.currentTimeMillis()

    fun update() {
        lastTime = System.currentTimeMillis()
    }

    fun reset() {
        lastTime = 0L
    }

    fun runWithCapping(action: () -> Unit) {
        if (check()) {
            // The time is stamped before the action runs, so an action that throws still starts
            // the interval.
            update()
            action()
        }
    }

    companion object {
        fun ofSeconds(seconds: () -> Long, lastTime: Long, checkOnStart: Boolean) =
            TimeCapping({ seconds() * 1000 }, lastTime, checkOnStart)

        /**
         * The hour count is fixed when the object is made, and the interval is measured from the
         * last run.
         */
        fun ofHours(hours: Long) = TimeCapping({ hours * 3_600_000 })
    }
}
