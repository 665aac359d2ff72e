/*
 * Runs the logic behind a premium paywall screen: it loads offers for a list of SKUs, turns them
 * into screen state, starts purchases and decides where the screen goes when it closes. Screen
 * state reaches the UI through a StateFlow that starts as Loading and becomes Success once offers
 * are mapped. One-off navigation goes through a buffered channel that the UI reads as a flow.
 * loadOffers fills the shared offer list, and closeScreen later reads it for analytics. Every
 * analytics call carries the same source, paywall type, layout id and UI mode.
 */
package com.telriro.premium.delegate

import android.app.Activity
import androidx.annotation.VisibleForTesting
import com.telriro.premium.base.PremiumUiEvent
import com.telriro.premium.base.PremiumUiState
import com.telriro.premium.delegate.PremiumScreenType.RELAUNCH
import com.telriro.premium.delegate.PremiumScreenType.START_LIKE_PRO
import com.telriro.premiumhelper.BuildConfig
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.billing.Offer
import com.telriro.premiumhelper.performance.PurchasesPerformanceTracker
import com.telriro.premiumhelper.util.PaywallType
import com.telriro.premiumhelper.util.getSuccessValue
import com.telriro.premiumhelper.util.theme.UiMode
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import timber.log.Timber

internal class PremiumVMDelegate<SS : Any>(
    private val scope: CoroutineScope,
    private val args: PremiumArgs,
    private val premiumHelper: PremiumHelper = PremiumHelper.getInstance(),
    private val performanceTracker: PurchasesPerformanceTracker = PurchasesPerformanceTracker.getInstance(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val paywallType: PaywallType = PaywallType.APP_DEFINED,
    private val layoutId: String? = null,
    private val screenMode: UiMode = UiMode.UNKNOWN
) : PremiumStateOwner<SS> {

    /**
     * Holds the running billing coroutine, so a second purchase request made while it is active is
     * ignored.
     */
    private var purchaseJob: Job? = null

    private val _uiState = MutableStateFlow<PremiumUiState<SS>>(PremiumUiState.Loading)
    override val uiState: StateFlow<PremiumUiState<SS>> = _uiState.asStateFlow()

    /**
     * Buffered so that events sent with trySend from non-suspending code are kept until the UI
     * collects them; receiveAsFlow hands each event to a single collector.
     */
    private val eventChannel = Channel<PremiumUiEvent>(Channel.BUFFERED)
    override val eventsFlow: Flow<PremiumUiEvent> = eventChannel.receiveAsFlow()

    /**
     * Onboarding screens always report "onboarding". Other screens use the caller's source, or
     * "relaunch" when that source is null.
     */
    private val source = if (args.screenType == START_LIKE_PRO) SOURCE_ONBOARDING else args.source ?: SOURCE_RELAUNCH

    val screenType = args.screenType

    /**
     * loadOffers replaces the contents on the IO dispatcher while other code may be reading it;
     * the copy-on-write list gives readers a stable snapshot without locking.
     */
    private val _offers = CopyOnWriteArrayList<Offer>()
    val offers: List<Offer> get() = _offers

    init {
        // The onboarding impression reports the main SKU and the last config response's code and
        // time; both are null when no response has been recorded yet.
        if (args.screenType == START_LIKE_PRO) {
            val getProductsResponse = premiumHelper.totoManager.lastGetConfigResponse
            val responseInfo = getProductsResponse?.info
            premiumHelper.analytics.onOnboardingPaywall(
                premiumHelper.configuration.get(BuildConfig.PH_MAIN_SKU),
                responseInfo?.responseCode,
                responseInfo?.responseTime,
                premiumHelper.isInitTimerExpired
            )
        }
    }

    /**
     * The optional callback runs before any navigation. A relaunch screen notifies the coordinator
     * and then closes. An onboarding screen marks onboarding complete and then routes to the next
     * activity.
     */
    fun closeScreen(userClicked: Boolean = false, onCloseAction: (() -> Unit)? = null) {
        if (userClicked) {
            premiumHelper.analytics.onPurchaseCloseButtonClicked(source, paywallType, layoutId, screenMode)
        }
        onCloseAction?.invoke()
        when (args.screenType) {
            RELAUNCH -> {
                premiumHelper.relaunchCoordinator.handleRelaunchClose()
                eventChannel.trySend(PremiumUiEvent.CloseScreen)
            }
            START_LIKE_PRO -> {
                premiumHelper.preferences.setOnboardingComplete()
                // True only when the first loaded offer is an Offer.Real with product details; an
                // empty list or any other offer type gives false.
                val hasAnyDetails = (offers.firstOrNull() as? Offer.Real)?.productDetails != null
                val isIntroComplete = premiumHelper.isIntroComplete

                // If the intro is already complete, the next screen is the main activity;
                // otherwise it is the intro. If the chosen class is not configured, the screen
                // just closes.
                val nextActivityClass = if (isIntroComplete) {
                    premiumHelper.configuration.appConfig.mainActivityClass
                } else {
                    premiumHelper.configuration.appConfig.introActivityClass
                }

                if (nextActivityClass == null) {
                    eventChannel.trySend(PremiumUiEvent.CloseScreen)
                } else {
                    if (!isIntroComplete) {
                        premiumHelper.analytics.onIntroStart()
                    }
                    eventChannel.trySend(PremiumUiEvent.OpenNewScreen(nextActivityClass))
                }

                // Sent after the navigation event, whichever branch ran.
                premiumHelper.analytics.onOnboardingPaywallComplete(
                    premiumHelper.configuration.get(BuildConfig.PH_MAIN_SKU),
                    hasAnyDetails
                )
            }
        }
    }

    /**
     * skuProvider supplies the SKUs, uiMapper builds the screen state, and onLoaded runs only
     * after a successful load. On an empty result or an exception, uiState keeps its previous
     * value, which is Loading on the first call.
     */
    fun loadOffers(skuProvider: suspend () -> List<String>, uiMapper: (List<Offer>) -> SS, onLoaded: (suspend () -> Unit)? = null) {
        scope.launch(ioDispatcher) {
            try {
                performanceTracker.onStartLoadOffers()
                performanceTracker.offerScreenName = if(args.screenType == START_LIKE_PRO) SCREEN_NAME_START_LIKE_PRO else SCREEN_NAME_RELAUNCH

                val skuList = skuProvider()
                // Cleared before refilling, so a reload replaces the offers instead of appending
                // to them; between clear and addAll, readers see an empty list.
                _offers.clear()
                // Offers that failed to load are logged and skipped
                _offers.addAll(
                    skuList.mapNotNull { sku ->
                        premiumHelper.getOffer(sku).getSuccessValue()
                            .takeUnless { it is Offer.Failure }
                            .also { if (it == null) Timber.e("[PREMIUM_DELEGATE] failed to load offer for sku: $sku") }
                    }
                )

                // Example: if every SKU fails, the list is empty, an error is reported, the state
                // stays unchanged and onLoaded is skipped.
                if (offers.isEmpty()) {
                    Timber.v("[PREMIUM_DELEGATE] no offers fetched")
                    premiumHelper.analytics.onPremiumError("offer_not_loaded")
                    return@launch
                }

                // This is the first offer that survived filtering. For SKUs [a, b] where a fails,
                // the main offer is b.
                val mainOffer = offers.first()
                if (args.screenType == RELAUNCH) {
                    premiumHelper.analytics.onRelaunch(mainOffer.sku)
                }

                val uiState = uiMapper(offers)
                _uiState.value = PremiumUiState.Success(uiState)
                premiumHelper.analytics.onPurchaseImpression(
                    mainOffer.sku,
                    source,
                    paywallType,
                    layoutId,
                    screenMode
                )
                onLoaded?.invoke()

            } catch (e: Exception) {
                Timber.e(e, "[PREMIUM_DELEGATE] exception")

                // For example, an IOException with a null message gives "IOException: ".
                val loadingError = "${e::class.simpleName}: ${e.message ?: ""}"

                premiumHelper.analytics.onPremiumError(loadingError)
                premiumHelper.analytics.onPurchaseImpressionLoadFail(
                    source,
                    offers.firstOrNull()?.sku ?: "No sku",
                    paywallType,
                    loadingError
                )

            } finally {
                // Runs on every path, including the early return for an empty list.
                performanceTracker.onEndLoadOffers()
            }
        }
    }

    fun purchase(offer: Offer, activity: Activity) {
        if (purchaseJob?.isActive == true) {
            return
        }

        val sku = offer.sku
        premiumHelper.analytics.onPurchaseStarted(source, sku, paywallType, layoutId, screenMode)

        // In debug mode, an empty SKU skips billing and closes the screen right after reporting
        // the start.
        if (premiumHelper.configuration.isDebugMode && sku.isEmpty()) {
            closeScreen()
            return
        }

        // Runs on the scope's own dispatcher, not on ioDispatcher.
        purchaseJob = scope.launch {
            // Only the first billing event is awaited; any later emissions are ignored.
            val event = premiumHelper.launchBillingFlow(activity, offer).first()

            if (event.isSuccess) {
                // The last purchase in the event, or null when the list is null or empty.
                val purchaseInfo = event.purchases?.lastOrNull()
                premiumHelper.analytics.onPurchaseSuccess(
                    source,
                    sku,
                    purchaseInfo,
                    purchaseInfo?.purchase?.orderId,
                    paywallType,
                    layoutId,
                    screenMode
                )
                // Called without userClicked, so no close-button analytics are sent.
                closeScreen()
            } else {
                // On failure the screen stays open, and since the job has finished, the user can
                // try again.
                premiumHelper.analytics.onPurchaseFailed(
                    source,
                    sku,
                    event.billingResult.responseCode,
                    event.billingResult.debugMessage,
                    paywallType,
                    layoutId,
                    screenMode
                )
            }
        }
    }

    /**
     * Screen names label the performance tracker; source values label analytics.
     */
    companion object {
        @VisibleForTesting
        const val SCREEN_NAME_START_LIKE_PRO = "start_like_pro"
        @VisibleForTesting
        const val SCREEN_NAME_RELAUNCH = "relaunch"

        @VisibleForTesting
        const val SOURCE_ONBOARDING = "onboarding"
        @VisibleForTesting
        const val SOURCE_RELAUNCH = "relaunch"
    }

}
