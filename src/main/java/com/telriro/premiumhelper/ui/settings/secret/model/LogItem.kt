/*
 * Holds a log file's name, shown in the list, and its path, used to open it.
 */
package com.telriro.premiumhelper.ui.settings.secret.model

data class LogItem(val name: String, val filePath: String)
