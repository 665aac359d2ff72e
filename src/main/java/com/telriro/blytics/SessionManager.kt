package com.telriro.blytics

import com.telriro.premiumhelper.Analytics

/**
 * The end event carries only the session id, timestamp and duration; the application id and
 * version are sent on the start event alone.
 */
internal fun Analytics.onSessionClose(
    sessionId: String,
    timestamp: Long,
    duration: Long,
) {
    sendEvent("Toto_session_end", mapOf(
        "session_id" to sessionId,
        "timestamp" to timestamp,
        "duration" to duration
    ))
}

internal fun Analytics.onSessionOpen(
    sessionId: String,
    timestamp: Long,
    packageName: String,
    appVersion: String,
) {
    sendEvent("Toto_session_start", mapOf(
        "session_id" to sessionId,
        "timestamp" to timestamp,
        "application_id" to packageName,
        "application_version" to appVersion
    ))
}
