package com.telriro.premium

import android.content.Context
import android.content.Intent

import com.telriro.premium.base.relaunch.RelaunchActivity
import com.telriro.premium.base.startLikePro.StartLikeProActivity
import com.telriro.premium.delegate.PremiumScreenType

/**
 * The built-in fallback [PremiumRouteStrategy] that resolves the library's own activities.
 * Always the last strategy in the chain; never returns null.
 */
internal class DefaultXmlRouteStrategy : PremiumRouteStrategy {

    /**
     * The when has no else branch, so a new PremiumScreenType value will not compile until it is
     * mapped here.
     */
    override fun getIntent(context: Context, screenType: PremiumScreenType, source: String?) =
        when (screenType) {
            // Only RELAUNCH forwards source, and a null source still puts the key.
            PremiumScreenType.RELAUNCH -> Intent(context, RelaunchActivity::class.java)
                .apply { putExtra(PremiumRouteApi.ARG_SOURCE, source) }
            PremiumScreenType.START_LIKE_PRO -> Intent(context, StartLikeProActivity::class.java)
        }
}
