/*
 * Builds premium screen arguments directly, from Intent extras, or from a SavedStateHandle. Both
 * readers use the keys premium_screen_type and source, and both fall back to RELAUNCH when no type
 * is stored.
 */
package com.telriro.premium.delegate

import android.content.Intent
import androidx.lifecycle.SavedStateHandle

/**
 * Args for premium screen, read from an Intent or a SavedStateHandle
 */
internal data class PremiumArgs(
    val screenType: PremiumScreenType,
    val source: String?
) {
    companion object {

        fun create(type: PremiumScreenType, source: String? = null): PremiumArgs{
            return PremiumArgs(type, source)
        }

        fun fromIntent(intent: Intent): PremiumArgs {
            // A missing extra and an extra of another type both end in RELAUNCH, and source stays
            // null when that extra is absent.
            val screenType =
                intent.takeIf {
                    it.hasExtra("premium_screen_type")
                }?.getSerializableExtra("premium_screen_type") as? PremiumScreenType
                    ?: PremiumScreenType.RELAUNCH

            return PremiumArgs(screenType = screenType, source = intent.getStringExtra("source"))
        }

        fun fromSavedState(handle: SavedStateHandle): PremiumArgs {
            // The handle is read with the same keys as the Intent, so the extras passed at launch
            // can be read back here.
            val screenType: PremiumScreenType =
                handle.get<PremiumScreenType>("premium_screen_type") ?: PremiumScreenType.RELAUNCH
            return PremiumArgs(screenType = screenType,
                source = handle.get<String>("source"))
        }
    }
}
