package com.telriro.premiumhelper.ui.settings.secret.dialog

/**
 * Represents the different sections in the Debug Mode Dialog.
 */
enum class DebugSection {
    /**
     * Declaration order fixes each constant's ordinal.
     */
    ANALYTICS,
    NETWORK,
    ADS
}
