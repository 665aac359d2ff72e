/*
 * Opens the server-driven premium screen, carrying the source as an extra, only when a layout has
 * already loaded; otherwise it returns null.
 */
package com.telriro.premiumhelper.serverdriven

import android.content.Context
import android.content.Intent
import com.telriro.premium.PremiumRouteApi
import com.telriro.premium.PremiumRouteStrategy
import com.telriro.premium.delegate.PremiumScreenType
import com.telriro.premiumhelper.serverdriven.ui.ServerDrivenActivity

class ServerDrivenRouterStrategy(
    private val layoutManager: ServerDrivenLayoutManager
) : PremiumRouteStrategy {

    override fun getIntent(context: Context, screenType: PremiumScreenType, source: String?): Intent? {
        // Reads the current value once, so a layout that loads later is only seen on the next
        // call.
        return if (layoutManager.layoutState.value != null) {
             Intent(context, ServerDrivenActivity::class.java).putExtra(PremiumRouteApi.ARG_SOURCE, source)
        } else {
            null
        }
    }
}
