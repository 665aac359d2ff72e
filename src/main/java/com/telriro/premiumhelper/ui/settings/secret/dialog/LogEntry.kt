package com.telriro.premiumhelper.ui.settings.secret.dialog

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Represents a single entry in the debug log.
 * @param timestamp The time the event occurred.
 * @param screenName The screen where the event occurred.
 * @param title A brief title for the log entry.
 * @param details Detailed information about the log entry.
 * @param tintColor An optional tint color for the log entry.
 */
data class LogEntry(
    val timestamp: Long,
    val type: LogEntryType,
    val screenName: String? = null,
    val title: String,
    val details: String,
    val tintColor: Int? = null
) {
    /**
     * Short label such as "[14:05:09][MainActivity] title". Type, details and tint are left out.
     */
    override fun toString(): String {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // timestamp is read as epoch milliseconds in the default time zone.
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val formattedTime = sdf.format(Date(timestamp))
        val screenInfo = screenName?.let { "[$it]" } ?: ""
        return "[$formattedTime]$screenInfo $title"
    }
}
