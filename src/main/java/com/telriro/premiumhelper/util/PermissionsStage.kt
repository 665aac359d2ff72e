package com.telriro.premiumhelper.util

/**
 * The point in the app at which permissions are asked, as reported to analytics.
 */
enum class PermissionsStage {
    MAIN
}
