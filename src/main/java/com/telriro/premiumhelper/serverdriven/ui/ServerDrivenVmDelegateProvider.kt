/*
 * Builds a PremiumVMDelegate for server-driven paywalls. Each call resolves the layout URL from
 * the configuration and derives a layout id from it. It then fixes the paywall type to SDUI and
 * the screen mode to the app's current UI mode.
 */
package com.telriro.premiumhelper.serverdriven.ui

import android.app.Application

import com.telriro.premium.base.PhPremiumUiSuccess
import com.telriro.premium.delegate.PremiumArgs
import com.telriro.premium.delegate.PremiumVMDelegate
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.configuration.Configuration
import com.telriro.premiumhelper.serverdriven.loading.ServerDrivenUrlProvider
import com.telriro.premiumhelper.util.PaywallType
import com.telriro.premiumhelper.util.theme.getAppUiMode

import kotlinx.coroutines.CoroutineScope

internal class ServerDrivenVmDelegateProvider(
    private val configuration: Configuration,
    private val application: Application,
    private val premiumHelper: PremiumHelper = PremiumHelper.getInstance(),
) {
    operator fun invoke(
        scope: CoroutineScope,
        args: PremiumArgs
    ): PremiumVMDelegate<PhPremiumUiSuccess> {
        // Only the first URL of the returned pair is used; the second is discarded.
        val (layoutUrl, _) = ServerDrivenUrlProvider(configuration).getUrls(application)
        // The URL and id are resolved again on every invocation rather than cached in the
        // provider.
        val layoutId = ServerDrivenUrlProvider.extractLayoutId(layoutUrl)
        return PremiumVMDelegate(
            scope = scope,
            args = args,
            premiumHelper = premiumHelper,
            paywallType = PaywallType.SDUI,
            layoutId = layoutId,
            screenMode = application.getAppUiMode()
        )
    }
}
