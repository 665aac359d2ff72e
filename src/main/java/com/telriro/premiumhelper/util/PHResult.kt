/*
 * Wraps a call's outcome so callers can branch with when, or use the two helpers below.
 */
package com.telriro.premiumhelper.util

/**
 * The outcome of a premium helper call: a value, or the error that stopped it.
 */
sealed class PHResult<out T> {
    data class Success<out T>(val value: T) : PHResult<T>()
    data class Failure(val error: Throwable) : PHResult<Nothing>()
}

val PHResult<*>.isSuccess: Boolean
    get() = this is PHResult.Success

/**
 * Returns null for a Failure, and also for a Success whose value is null.
 */
fun <T> PHResult<T>.getSuccessValue(): T? = (this as? PHResult.Success)?.value
