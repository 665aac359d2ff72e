/*
 * Any 2xx code counts as success; for example, 204 does and 304 does not.
 */
package com.telriro.premiumhelper.toto

/**
 * Status and latency (milliseconds) of a Toto request.
 */
data class TotoApiResponseInfo(val responseCode: Int, val responseTime: Long) {
    val isSuccess: Boolean get() = responseCode in 200..299
}
