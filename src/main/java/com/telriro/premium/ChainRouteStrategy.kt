package com.telriro.premium

import android.content.Context
import android.content.Intent

import com.telriro.premium.delegate.PremiumScreenType

/**
 * A [PremiumRouteStrategy] that tries each provided strategy in order and
 * returns the first non-null [Intent].
 */
internal class ChainRouteStrategy(
    private val strategies: List<PremiumRouteStrategy>
) : PremiumRouteStrategy {

    /**
     * Strategies are tried in list order and later ones are not called once one returns an intent;
     * an empty list yields null.
     */
    override fun getIntent(
        context: Context,
        screenType: PremiumScreenType,
        source: String?
    ): Intent? = strategies.firstNotNullOfOrNull { it.getIntent(context, screenType, source) }
}
