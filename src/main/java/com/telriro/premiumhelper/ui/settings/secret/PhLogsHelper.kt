package com.telriro.premiumhelper.ui.settings.secret

import android.content.Context
import com.telriro.premiumhelper.ui.settings.secret.model.LogItem
import java.io.File

/**
 * The log files of the secret settings, kept in the app's files under "ph_logs" (shared through
 * the library's FileProvider), newest first.
 */
internal object PhLogsHelper {
    /**
     * The directory is only built here; writeLog creates it on demand.
     */
    private fun logsDir(context: Context) = File(context.filesDir, "ph_logs")

    /**
     * Names start with "log_" and a millisecond time of the same width, so sorting by name in
     * descending order puts the newest first. A missing directory gives an empty list.
     */
    fun getLogs(context: Context): List<LogItem> =
        logsDir(context).listFiles().orEmpty().sortedByDescending { it.name }.map { LogItem(it.name, it.path) }

    fun writeLog(context: Context, content: String): File {
        // mkdirs runs before the file is made, so the first export works even when the directory
        // does not yet exist.
        val file = File(logsDir(context).apply { mkdirs() }, "log_${System.currentTimeMillis()}.html")
        file.writeText(content)
        return file
    }
}
