package com.telriro.premiumhelper.util

/**
 * Where a paywall's layout comes from: the library's XML, the server-driven JSON, or the app.
 */
enum class PaywallType {
    DEFAULT,
    SDUI,
    APP_DEFINED
}
