package com.telriro.premiumhelper.toto

import com.telriro.premiumhelper.Analytics

/**
 * Records the first result with the response's success flag before sending the event, and the
 * failure path records false the same way.
 */
fun Analytics.onGetTotoConfig(responseInfo: TotoApiResponseInfo, xcache: String?) {
    onFirstTotoResult(responseInfo.isSuccess)

    sendEvent(
        "TotoGetConfig", mapOf(
            "splash_timeout" to false,
            "toto_response_code" to responseInfo.responseCode.toString(),
            "toto_latency" to responseInfo.responseTime,
            "x_cache" to xcache
        )
    )
}

fun Analytics.onGetTotoConfigFailed(error: Throwable) {
    onFirstTotoResult(false)

    // Failure reuses the success event name: the error message fills the response-code slot,
    // x_cache is empty and latency is left out.
    sendEvent(
        "TotoGetConfig", mapOf(
            "splash_timeout" to false,
            "toto_response_code" to error.message,
            "x_cache" to ""
        )
    )
}

/**
 * Post and register failures also put the error message, which may be null, in the response-code
 * slot.
 */
fun Analytics.onPostTotoConfigFailed(error: Exception) {
    sendEvent("TotoPostConfig", mapOf("toto_response_code" to error.message))
}

fun Analytics.onPostTotoConfigSuccess(responseInfo: TotoApiResponseInfo) {
    sendEvent(
        "TotoPostConfig", mapOf(
            "toto_response_code" to responseInfo.responseCode.toString(),
            "toto_latency" to responseInfo.responseTime
        )
    )
}

fun Analytics.onTotoRegisterFailed(error: Exception) {
    sendEvent("TotoRegister", mapOf("toto_response_code" to error.message))
}

fun Analytics.onTotoRegisterSuccess(responseInfo: TotoApiResponseInfo) {
    sendEvent(
        "TotoRegister", mapOf(
            "toto_response_code" to responseInfo.responseCode.toString(),
            "toto_latency" to responseInfo.responseTime
        )
    )
}
