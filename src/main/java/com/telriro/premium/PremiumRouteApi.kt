package com.telriro.premium

import android.content.Context
import android.content.Intent

/**
 * API for showing a premium offering screen.
 *
 * Launch intents include [EXTRA_PREMIUM_SCREEN_TYPE] with the resolved [PremiumScreenType].
 */
interface PremiumRouteApi {

    /**
     * Returns an [android.content.Intent] that would be used to show the start-like-pro screen.
     * Resolution follows the layout-driven / app-strategy / default XML chain.
     */
    fun getStartLikeAProLaunchIntent(context: Context): Intent

    /**
     * Sets a custom [PremiumRouteStrategy] that will be included in the routing chain.
     *
     * @param strategy the custom strategy
     */
    fun setPremiumRouteStrategy(strategy: PremiumRouteStrategy)

    /**
     * Shows the premium offering (relaunch) screen.
     *
     * @param context the calling context
     * @param source caller-defined identifier passed as the "source" extra
     */
    fun showPremiumOffering(context: Context, source: String? = null)

    /**
     * Both keys are raw extra names, so changing a value breaks any activity reading the old name.
     * EXTRA_PREMIUM_SCREEN_TYPE is put by PremiumRouteManager after the chain resolves, replacing
     * any value a strategy set.
     */
    companion object {
        /** Intent Extra with caller-defined identifier */
        const val ARG_SOURCE = "source"

        /**
         * Intent extra with [PremiumScreenType] for the launched activity.
         */
        const val EXTRA_PREMIUM_SCREEN_TYPE: String = "premium_screen_type"
    }
}
