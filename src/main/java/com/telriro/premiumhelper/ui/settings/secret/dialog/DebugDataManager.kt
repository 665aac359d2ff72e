/*
 * Holds the debug entries in one list and exposes them per type through filtered getters. The add
 * methods stamp each entry with the time and the last screen name set, and drop it while logging
 * is disabled. Every stored change, including a clear, calls each listener. Export turns the
 * entries into HTML paragraphs and hands the text to PhLogsHelper, which writes the file.
 */
package com.telriro.premiumhelper.ui.settings.secret.dialog

import android.content.Context
import android.text.TextUtils
import android.widget.Toast
import com.telriro.premiumhelper.ui.settings.secret.PhLogsHelper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the debug log entries, by section, while logging is enabled (the overlay is shown), and
 * tells the listeners of each change. Export writes all entries to a log file the logs screen
 * lists.
 */
class DebugDataManager : DebugDataLogger {
    /**
     * Copy-on-write lists let the getters and export read a snapshot, and let listeners add or
     * remove themselves during a notify without a ConcurrentModificationException.
     */
    private val entries = CopyOnWriteArrayList<LogEntry>()
    private val listeners = CopyOnWriteArrayList<DebugDataChangeListener>()
    private var isLoggingEnabled = false
    /**
     * Null until setCurrentScreenName is first called, so entries made before then have no screen
     * name.
     */
    private var currentScreenName: String? = null

    /**
     * Each read filters the whole list again and returns a new list, so a caller's copy does not
     * follow later changes.
     */
    val analyticsLogEntries: List<LogEntry> get() = entries.filter { it.type == LogEntryType.ANALYTICS }
    val networkLogEntries: List<LogEntry> get() = entries.filter { it.type == LogEntryType.NETWORK }
    val adsLogEntries: List<LogEntry> get() = entries.filter { it.type == LogEntryType.ADS }

    override fun addAnalyticsEvent(name: String, details: String) =
        add(LogEntry(System.currentTimeMillis(), LogEntryType.ANALYTICS, currentScreenName, name, details))

    override fun addAdsLog(message: String, tintColor: Int) =
        add(LogEntry(System.currentTimeMillis(), LogEntryType.ADS, currentScreenName, message, "", tintColor))

    private fun add(entry: LogEntry) {
        // While logging is disabled an entry is dropped and no listener is called.
        if (!isLoggingEnabled) return
        entries.add(entry)
        notifyListeners()
    }

    fun setLoggingEnabled(enabled: Boolean) {
        isLoggingEnabled = enabled
    }

    fun setCurrentScreenName(name: String) {
        currentScreenName = name
    }

    fun clearAllLogs() {
        // The listeners are called even when the list was already empty.
        entries.clear()
        notifyListeners()
    }

    fun exportLogs(context: Context) {
        // Each entry becomes one paragraph, with its text passed through htmlEncode so characters
        // such as "<" or "&" in the details cannot break the markup.
        val file = PhLogsHelper.writeLog(context, entries.joinToString("") { "<p>${TextUtils.htmlEncode("${it.type}: $it ${it.details}")}</p>" })
        Toast.makeText(context, file.name, Toast.LENGTH_SHORT).show()
    }

    fun addListener(listener: DebugDataChangeListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: DebugDataChangeListener) {
        listeners.remove(listener)
    }

    private fun notifyListeners() = listeners.forEach { it.onDataChanged() }
}
