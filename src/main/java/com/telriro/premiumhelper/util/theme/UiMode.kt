/*
 * Light, dark or unknown mode, each carrying a lowercase string.
 */
package com.telriro.premiumhelper.util.theme

enum class UiMode(val value: String) {
    LIGHT("light"),
    DARK("dark"),
    UNKNOWN("unknown")
}
