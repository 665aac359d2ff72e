/*
 * Gives a retry delay in milliseconds for an attempt number, in either an exponential or a linear
 * form.
 */
package com.telriro.premiumhelper.util.retry

import kotlin.math.pow

/**
 * How long to wait before a retry; attempt counts from 1.
 */
interface BackoffPolicy {
    fun getDelayForAttempt(attempt: Int): Long
}

/**
 * initialDelay, then multiplied by factor for each further attempt, never above maxDelay.
 */
class ExponentialBackoff(
    private val initialDelay: Long = 100L,
    private val factor: Double = 2.0,
    private val maxDelay: Long = 1000L
) : BackoffPolicy {
    override fun getDelayForAttempt(attempt: Int): Long =
        (initialDelay * factor.pow(attempt - 1)).toLong().coerceAtMost(maxDelay)
}

/**
 * delayFactor times the attempt, times factor.
 */
class LinearBackoff(private val delayFactor: Long, private val factor: Double) : BackoffPolicy {
    /**
     * With delayFactor 100 and factor 1.5, attempt 3 gives 100 × 3 × 1.5 = 450.
     */
    override fun getDelayForAttempt(attempt: Int): Long = (delayFactor * attempt * factor).toLong()
}
