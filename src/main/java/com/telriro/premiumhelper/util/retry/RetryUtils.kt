/*
 * Runs a suspending block repeatedly, pausing between attempts as a backoff policy decides, until
 * the result is accepted, an exception is not retryable, or the last attempt ends. The two inline
 * wrappers hand their work to the general loop: one passes a fixed value to an action with linear
 * backoff, and the other retries a PHResult-returning call until it succeeds, logging each
 * exception.
 */
package com.telriro.premiumhelper.util.retry

import com.telriro.premiumhelper.util.PHResult
import com.telriro.premiumhelper.util.handleException
import com.telriro.premiumhelper.util.isSuccess
import kotlinx.coroutines.delay
import timber.log.Timber

suspend fun <T> performWithRetry(
    retryCount: Int = 3,
    backoffPolicy: BackoffPolicy = ExponentialBackoff(),
    retryOnError: (Throwable) -> Boolean = { true },
    retryOnResult: ((T) -> Boolean)? = null,
    block: suspend () -> T
): T
{
    var attempt = 0
    var lastException: Throwable? = null

    while (attempt < retryCount) {
        try {
            val result = block()

            // On the last attempt a rejected result is returned instead of retried; with
            // retryCount 3, attempts 0 and 1 may retry, but attempt 2 returns whatever it got.
            if (retryOnResult != null && retryOnResult(result) && attempt != retryCount - 1) {
                delay(backoffPolicy.getDelayForAttempt(attempt + 1))
                attempt++
                continue
            }

            return result
        } catch (exception: Throwable) {
            lastException = exception

            if (!retryOnError(exception) || attempt == retryCount - 1) {
                throw exception
            }
        }

        // The policy is asked for attempt numbers starting at 1.
        delay(backoffPolicy.getDelayForAttempt(attempt + 1))

        attempt++
    }

    // Reached only when retryCount is zero or negative, because otherwise the final attempt
    // returns or throws.
    throw lastException ?: IllegalStateException("performWithRetry failed")
}

suspend inline fun <T> performWithRetry(
    value: T,
    retryCount: Int = 5,
    delayFactor: Long = 100L,
    noinline onException: ((Exception) -> Unit)? = ::handleException,
    crossinline action: (T) -> Unit
) {
    performWithRetry(
        retryCount = retryCount,
        backoffPolicy = LinearBackoff(delayFactor, 1.0),
        retryOnError = { throwable ->
            onException?.invoke(throwable as Exception)
            true
        },
        block = {
            action(value)
        }
    )
}

/**
 * With the default times of Int.MAX_VALUE, it keeps retrying until m returns a success.
 */
suspend inline fun <T> withRetry(
    times: Int = Int.MAX_VALUE,
    initialDelay: Long = 100L,
    maxDelay: Long = 1000L,
    factor: Double = 2.0,
    noinline m: suspend () -> PHResult<T>
): PHResult<T>  {
    return performWithRetry(
        retryCount = times,
        backoffPolicy = ExponentialBackoff(initialDelay, factor, maxDelay),
        retryOnError = { throwable ->
            Timber.e(throwable)
            true
        },
        retryOnResult = {
            !it.isSuccess
        },
        block = {
            m()
        }
    )
}
