/*
 * Exercises PremiumHelper's ad flows under Robolectric for free and premium users. Each test
 * writes an ads provider and its unit ids into the toto_config preferences, initializes
 * PremiumHelper, starts the main activity and waits for start-up. Fullscreen ads are checked
 * through the activity they start, and other ads through callbacks caught in Outcome or in local
 * variables. The tests follow every provider switch with onConfigurationUpdated, and they rely on
 * awaitMain to run the main looper until a value turns up.
 */
package com.telriro.ads

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.billingclient.api.PlayStoreStandIn
import com.applovin.adview.AppLovinFullscreenActivity
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.AdView
import com.telriro.ads.banner.PhShimmerBannerAdView
import com.telriro.ads.config.PHAdSize
import com.telriro.ads.fullscreen.rewarded.RewardItem
import com.telriro.ads.fullscreen.rewarded.RewardedAdRequestCallback
import com.telriro.ads.native_ad.NativeAdCallbackAdapter
import com.telriro.ads.native_ad.NativeAdViewType
import com.telriro.ads.native_ad.PhNativeAd
import com.telriro.ads.native_ad.PhNativeAdView
import com.telriro.premiumhelper.MainTestActivity
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.R
import com.telriro.premiumhelper.awaitMain
import com.telriro.premiumhelper.initPremiumHelper
import com.welledor.ig.utils.PhUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    /**
     * This is a getter, so each use reads the application of the current test run.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The ads provider and its ad units come with the Toto configuration, which the app keeps as
     * Toto last sent it.
     */
    private fun useAdsProvider(provider: String) {
        // For provider admob, an AdType entry named Foo is stored under ad_unit_admob_foo with the
        // value admob-Foo. commit writes synchronously, so the values are stored before anything
        // reads them.
        app.getSharedPreferences("toto_config", Context.MODE_PRIVATE).edit().apply {
            putString("ads_provider", provider)
            AdType.entries.forEach { putString("ad_unit_${provider}_${it.name.lowercase()}", "$provider-$it") }
        }.commit()
    }

    /**
     * Starts the app with its main activity and waits for the start-up work, which starts the ads.
     */
    private fun startFreeUser(): MainTestActivity {
        useAdsProvider("admob")
        // The provider is written before initialization so that start-up can read it.
        initPremiumHelper()
        val main = Robolectric.buildActivity(MainTestActivity::class.java).setup().get()
        // Waiting for initialization is a suspend call, so onMain runs it on the main dispatcher
        // and blocks until it ends.
        onMain { PremiumHelper.getInstance().waitForInitialization() }
        return main
    }

    private fun onMain(block: suspend () -> Unit) {
        // Dispatchers.Main moves only as the main looper runs. The block given to awaitMain yields
        // null until the job has completed.
        val job = GlobalScope.launch(Dispatchers.Main) { block() }
        awaitMain { job.takeIf { it.isCompleted } }
    }

    /**
     * The user watches the fullscreen ad the activity started, then closes it.
     */
    private fun watchAd(from: MainTestActivity, adActivity: Class<*>) {
        // The first activity started from the given one must be the expected fullscreen ad
        // activity.
        val intent = awaitMain { shadowOf(from).nextStartedActivity }
        assertEquals(adActivity.name, intent.component?.className)
        // Setting up and then destroying that activity stands for opening and closing the ad.
        // Idling the main looper afterwards runs whatever the close posted.
        Robolectric.buildActivity(adActivity.asSubclass(android.app.Activity::class.java), intent).setup().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Holds the error and the reward reported to it, and both stay null until a callback arrives.
     */
    private class Outcome : RewardedAdRequestCallback() {
        var error: PhAdError? = null
        var reward: RewardItem? = null
        override fun onError(error: PhAdError) { this.error = error }
        override fun onRewardGranted(rewardItem: RewardItem) { reward = rewardItem }
    }

    @Test
    fun interstitialShowsToAFreeUserThenWaitsForItsCappingTime() {
        val main = startFreeUser()

        // The first show has to succeed. The second comes right after it, falls inside the capping
        // time and is refused.
        PhUtils.showInterstitialAd(main)
        watchAd(main, AdActivity::class.java)

        val next = Outcome()
        PremiumHelper.getInstance().adsApi.interstitialsApi.showInterstitialAd(main, next)
        assertEquals(PhAdError.NoCappingTimePassed, next.error)
    }

    @Test
    fun rewardedAdOfEitherProviderGrantsTheReward() {
        val main = startFreeUser()
        val adManager = PremiumHelper.getInstance().adManager
        // The same activity is reused as the provider changes, and each pass expects that
        // provider's own fullscreen activity.
        for ((provider, adActivity) in listOf("admob" to AdActivity::class.java, "applovin" to AppLovinFullscreenActivity::class.java)) {
            useAdsProvider(provider)
            adManager.onConfigurationUpdated()
            val outcome = Outcome()
            PremiumHelper.getInstance().adsApi.rewardedApi.showRewardedAd(main, outcome)
            watchAd(main, adActivity)
            // The reward comes after the ad closes, so it is awaited rather than read at once.
            assertEquals(RewardItem("reward", 1), awaitMain { outcome.reward })
        }
    }

    @Test
    fun aRequestWaitingThroughAFailedLoadStaysTheOnlyOne() {
        val main = startFreeUser()
        val rewarded = PremiumHelper.getInstance().adsApi.rewardedApi
        rewarded.showRewardedAd(main, Outcome())
        // A no-fill failure is forced while the first request waits. The test expects that request
        // to survive it: a second request is refused, and only one ad activity starts.
        PremiumHelper.getInstance().adManager.rewardedAdManager.onLoadingFailed(main, PhAdError.LoadAdError("No fill", PhAdError.NoFill))

        val second = Outcome()
        rewarded.showRewardedAd(main, second)
        assertEquals(PhAdError.FullscreenAdAlreadyInProgress, second.error)
        watchAd(main, AdActivity::class.java)
        // watchAd already took the one started activity, so null here means no second ad was
        // started.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun nativeAdOfEitherProviderFillsItsLayout() {
        startFreeUser()
        val adManager = PremiumHelper.getInstance().adManager
        // Each provider fills a different layout, so the id of the title view differs per
        // provider.
        for ((provider, title) in listOf("admob" to R.id.primary, "applovin" to R.id.native_ad_title)) {
            useAdsProvider(provider)
            adManager.onConfigurationUpdated()
            var loaded: PhNativeAd? = null
            adManager.nativeAdsManager.loadNativeAd(NativeAdViewType.MEDIUM, object : NativeAdCallbackAdapter() {
                override fun onLoadingCompleted(nativeAd: PhNativeAd) { loaded = nativeAd }
            })
            val adView = awaitMain { loaded }.nativeAdView().view
            assertEquals("Ad", adView.findViewById<TextView>(title).text.toString())
            assertEquals(View.VISIBLE, adView.visibility)
        }
    }

    @Test
    fun shimmerBannerShowsABannerUntilThePurchase() {
        val main = startFreeUser()
        val banner = PhShimmerBannerAdView(main)
        main.setContentView(banner, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The banner sits in the shimmer view's first child, and an AdView appearing there shows
        // that a banner loaded.
        val bannerView = banner.getChildAt(0) as ViewGroup
        awaitMain { bannerView.getChildAt(0) as? AdView }

        PlayStoreStandIn.recordPurchase(app, "com.welledor.ig.monthly")
        // Refreshing purchases on the main dispatcher lets the app see the new purchase. The
        // banner must then become GONE with its container emptied.
        onMain { PremiumHelper.getInstance().billing.getActivePurchases() }
        awaitMain { banner.takeIf { it.visibility == View.GONE && bannerView.childCount == 0 } }
    }

    @Test
    fun premiumUserGetsNoAdOfAnyKind() {
        // The purchase is recorded before start-up, so the user is premium from the beginning.
        PlayStoreStandIn.recordPurchase(app, "com.welledor.ig.monthly")
        val main = startFreeUser()
        val ads = PremiumHelper.getInstance().adsApi

        PhUtils.showInterstitialAd(main)
        val rewarded = Outcome()
        ads.rewardedApi.showRewardedAd(main, rewarded)
        var nativeError: PhAdError? = null
        ads.nativeAdsApi.loadNativeAd(NativeAdViewType.SMALL, object : NativeAdCallbackAdapter() {
            override fun onLoadingFailed(adView: PhNativeAdView, error: PhAdError) { nativeError = error }
        })
        // loadBanner is a suspend call, so it runs blocking here, and a premium user gets null.
        val banner = runBlocking { PremiumHelper.getInstance().adManager.loadBanner(PHAdSize.BANNER) }
        // Idling runs any posted show or callback before the assertions.
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals(PhAdError.UserIsPremium, rewarded.error)
        assertEquals(PhAdError.UserIsPremium, nativeError)
        assertNull(banner)
    }
}
