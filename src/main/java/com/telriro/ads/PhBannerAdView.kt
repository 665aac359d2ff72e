/*
 * A FrameLayout that fills itself with an adaptive banner sized from its own laid-out dimensions,
 * unless a purchase is active. Loading waits until the view has been laid out after attaching. It
 * then runs in a main-thread coroutine that adds the banner and keeps watching the purchase
 * status, clearing the view once a purchase appears. Detaching cancels that coroutine and destroys
 * the banner.
 */
package com.telriro.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.telriro.ads.config.PHAdSize
import com.telriro.premiumhelper.PremiumHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collect
import kotlin.math.roundToInt

class PhBannerAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /**
     * clear() cancels this Job, which also stops the purchase-status collection started in
     * loadAd().
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Main)

    private fun loadAd() {
        scope.launch {
            val banner = loadAdaptiveBanner()
            if (banner != null) {
                addView(banner)
            }
            // collect suspends while the flow is active, so this coroutine lives until clear()
            // cancels the scope.
            PremiumHelper.getInstance().observePurchaseStatus().collect { hasPurchase ->
                if (hasPurchase) clear()
            }
        }
    }

    private suspend fun loadAdaptiveBanner(): View? {
        // WRAP_CONTENT gives no fixed height, so 100 dp is used. Otherwise pixels become dp, e.g.
        // 150 px at density 3.0 gives 50.
        val adHeight = if (layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            100
        } else {
            (height / resources.displayMetrics.density).roundToInt()
        }
        // For example, 1080 px at density 2.75 is 392.7, which rounds to 393 dp.
        val adWidth = (width / resources.displayMetrics.density).roundToInt()
        return PremiumHelper.getInstance().adManager.loadBanner(PHAdSize.adaptiveBanner(adWidth, adHeight), object : AdListener() {})
    }

    fun clear() {
        scope.cancel()
        // Only the first child is destroyed, as that is where addView placed the banner;
        // removeAllViews then empties the layout.
        if (childCount > 0) {
            when (val view = getChildAt(0)) {
                is AdView -> {
                    view.destroy()
                }
                is AdManagerAdView -> {
                    view.destroy()
                }
            }
            removeAllViews()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Already laid out with no pending pass means width and height are usable now. Otherwise
        // the code waits for the next layout, and the listener removes itself so it runs once.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            if (!PremiumHelper.getInstance().hasActivePurchase()) {
                loadAd()
            }
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    if (!PremiumHelper.getInstance().hasActivePurchase()) {
                        loadAd()
                    }
                }
            })
        }
    }

    override fun onDetachedFromWindow() {
        // Stops the coroutine and frees the banner before the view leaves the window.
        clear()
        super.onDetachedFromWindow()
    }
}
