/*
 * Lists two premium screen variants; PremiumArgs falls back to RELAUNCH when none is given.
 */
package com.telriro.premium.delegate

enum class PremiumScreenType {
    START_LIKE_PRO,
    RELAUNCH
}
