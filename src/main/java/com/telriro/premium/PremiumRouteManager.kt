package com.telriro.premium

import android.content.Context
import android.content.Intent

import com.telriro.premium.delegate.PremiumScreenType
import com.telriro.premiumhelper.serverdriven.ServerDrivenLayoutManager
import com.telriro.premiumhelper.serverdriven.ServerDrivenRouterStrategy

/**
 * Central coordinator for premium screen routing.
 *
 * Resolves which activity to launch by iterating the routing chain:
 *   1. A layout-driven strategy pinned at [onConfigurationReady] time (when available)
 *   2. The app-provided custom [PremiumRouteStrategy] (if set via [setPremiumRouteStrategy])
 *   3. The built-in XML-based default
 *
 * The chain is rebuilt only in [onConfigurationReady]; an app strategy set afterwards
 * is not picked up until the next rebuild.
 */
internal class PremiumRouteManager : PremiumRouteApi {

    /**
     * Read only when the chain is built, so a change takes effect at the next
     * onConfigurationReady.
     */
    private var appStrategy: PremiumRouteStrategy? = null

    /**
     * Must stay declared after appStrategy: initializers run in order and the builder reads it. It
     * is still null here, so the chain holds only the XML default until onConfigurationReady.
     */
    private var libraryStrategyChain: PremiumRouteStrategy = buildLibraryStrategyChain(null)

    private fun buildLibraryStrategyChain(layoutManager: ServerDrivenLayoutManager?): PremiumRouteStrategy =
        ChainRouteStrategy(
            buildList {
                layoutManager?.let { add(ServerDrivenRouterStrategy(it)) }
                appStrategy?.let(::add)
                add(DefaultXmlRouteStrategy())
            }
        )

    /**
     * The screen type is put after the strategy runs, replacing any same-named extra it set. The
     * error cannot fire while DefaultXmlRouteStrategy closes the chain.
     */
    private fun resolveIntent(context: Context, screenType: PremiumScreenType, source: String?): Intent =
        libraryStrategyChain.getIntent(context, screenType, source)
            ?.also { it.putExtra(PremiumRouteApi.EXTRA_PREMIUM_SCREEN_TYPE, screenType) }
            ?: error("Library strategy chain should never return null")

    override fun getStartLikeAProLaunchIntent(context: Context): Intent =
        resolveIntent(context, PremiumScreenType.START_LIKE_PRO, null)

    /**
     * Rebuilds the routing chain, placing the layout-driven strategy (when available)
     * ahead of the app-provided strategy.
     *
     * [layoutManager] is null when no layout is available — the chain degrades to
     * app-strategy → XML default.
     */
    fun onConfigurationReady(layoutManager: ServerDrivenLayoutManager?) {
        libraryStrategyChain = buildLibraryStrategyChain(layoutManager)
    }

    override fun setPremiumRouteStrategy(strategy: PremiumRouteStrategy) {
        appStrategy = strategy
    }

    override fun showPremiumOffering(context: Context, source: String?) {
        context.startActivity(resolveIntent(context, PremiumScreenType.RELAUNCH, source))
    }
}
