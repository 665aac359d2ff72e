package com.telriro.premium

import android.content.Context
import android.content.Intent

import com.telriro.premium.delegate.PremiumScreenType

/**
 * Strategy to resolve the [Intent] for a premium screen.
 *
 * Implement this fun interface to provide a custom activity class for any
 * [PremiumScreenType]. The library always resolves the type and passes it
 * here; the strategy only controls *which* activity to instantiate.
 *
 * The library also merges [PremiumRouteApi.EXTRA_PREMIUM_SCREEN_TYPE] into
 * every returned intent, so callers that need to know which screen was launched
 * can read the extra.
 *
 * A strategy that does not handle the given [PremiumScreenType] should return null
 * so that the next strategy in the chain can be tried.
 */
fun interface PremiumRouteStrategy {

    /**
     * Returns an [Intent] for the given [screenType], or null if this strategy
     * does not handle it and the next strategy in the chain should be consulted.
     *
     * @param context  the calling context used to construct the intent
     * @param screenType the type of premium screen to launch
     * @param source   optional caller-defined identifier (forwarded via intent extras,
     *                 may be null)
     */
    fun getIntent(context: Context, screenType: PremiumScreenType, source: String?): Intent?
}
