/*
 * Base ViewModel for a paywall screen. It picks a layout from the saved-state screen type and from
 * whether a one-time offer is available, and hands offer loading, purchase and closing to a
 * PremiumVMDelegate. For the one-time offer it also runs a countdown to a 24-hour deadline and
 * publishes it through timerState. Fields are built in declaration order, so isStartLikeAPro must
 * be set before vmDelegate reads layoutResId. The countdown closes the screen when it ends, and
 * onCleared cancels it.
 */
package com.telriro.premium.base

import android.app.Activity
import android.app.Application
import android.os.CountDownTimer
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.telriro.premium.delegate.PremiumArgs
import com.telriro.premium.delegate.PremiumScreenType
import com.telriro.premium.delegate.PremiumStateOwner
import com.telriro.premium.delegate.PremiumVMDelegate
import com.telriro.premiumhelper.BuildConfig
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.util.PaywallType
import com.telriro.premiumhelper.util.PriceFormatter
import com.telriro.premiumhelper.util.theme.RuntimeContrastChecker
import com.telriro.premiumhelper.util.theme.getAppUiMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.concurrent.TimeUnit

abstract class PremiumViewModel protected constructor(
    application: Application,
    savedStateHandle: SavedStateHandle,
    protected val premiumOffersCoordinator: PremiumOffersCoordinator =
        PremiumOffersCoordinator(
            application,
            PriceFormatter(application),
            PremiumHelper.getInstance().configuration
        )
) : AndroidViewModel(application), PremiumStateOwner<PhPremiumUiSuccess> {

    private var timer: CountDownTimer? = null

    /**
     * Computed on first read and then cached, so the layout choice, the SKU list, the UI mapping
     * and the timer check all see one value. Because the `when` in layoutResId checks
     * isStartLikeAPro first, the first read may not happen there.
     */
    internal val isOneTimeOfferAvailable by lazy {
        PremiumHelper.getInstance().relaunchCoordinator.isOneTimeOfferAvailable
    }

    /**
     * Declared before vmDelegate, whose layout name reads it through layoutResId.
     */
    internal val isStartLikeAPro = PremiumArgs.fromSavedState(savedStateHandle).screenType == PremiumScreenType.START_LIKE_PRO

    /**
     * The layout is passed as a resource name string resolved from layoutResId, so it depends on
     * both flags above.
     */
    private val vmDelegate = PremiumVMDelegate<PhPremiumUiSuccess>(
        viewModelScope,
        PremiumArgs.fromSavedState(savedStateHandle),
        paywallType = PaywallType.DEFAULT,
        layoutId = application.resources.getResourceName(layoutResId),
        screenMode = application.getAppUiMode()
    )

    private val _timerState = MutableStateFlow<String?>(null)

    /**
     * Start-like-pro takes precedence over the one-time offer, and the plain relaunch layout is
     * the fallback.
     */
    open val layoutResId: Int
        get() = when {
            isStartLikeAPro -> PremiumHelper.getInstance().configuration.startLikeProLayout
            isOneTimeOfferAvailable -> PremiumHelper.getInstance().configuration.relaunchOneTimeLayout
            else -> PremiumHelper.getInstance().configuration.relaunchLayout
        }

    override val uiState: StateFlow<PremiumUiState<PhPremiumUiSuccess>>
        get() = vmDelegate.uiState

    override val eventsFlow: Flow<PremiumUiEvent>
        get() = vmDelegate.eventsFlow

    val timerState: StateFlow<String?> = _timerState.asStateFlow()

    init {
        vmDelegate.loadOffers(
            skuProvider = {
                premiumOffersCoordinator.getSkuListToFetch(isOneTimeOfferAvailable, isStartLikeAPro)
            },
            uiMapper = {
                premiumOffersCoordinator.createUiState(
                    it,
                    isOneTimeOfferAvailable,
                    isStartLikeAPro
                )
            }
        ) {
            // The countdown runs only for a one-time offer outside the start-like-pro screen. It
            // is created on the main thread, so its callbacks update _timerState and close the
            // screen there.
            if (isOneTimeOfferAvailable && !isStartLikeAPro) {
                withContext(Dispatchers.Main.immediate) {
                    startTimer()
                }
            }
        }
    }

    private fun startTimer() {
        // Repeated offer loads would otherwise start a second timer and report the offer shown
        // twice.
        if (timer != null) { // Start only once
            return
        }
        PremiumHelper.getInstance().relaunchCoordinator.onOneTimeOfferShown()
        // The deadline is the stored start time plus 24 hours. For example, an offer started 10
        // hours ago leaves 50,400,000 ms, which is 14 hours.
        val remainingTimeMs =
            (PremiumHelper.getInstance().preferences.oneTimeOfferStartTime) + 86_400_000L - // 24 hours
                System.currentTimeMillis()

        timer = object : CountDownTimer(remainingTimeMs, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // The modulo operations split the total into clock fields. For example, 3,661,000
                // ms shows as 01:01:01.
                val hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished) % 24
                val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60
                val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60
                _timerState.value = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
            }

            override fun onFinish() {
                // The timer is cleared before closing, and the close passes userClicked as false.
                timer = null
                onCloseButtonClicked()
            }
        }.start()
    }

    open fun onCloseButtonClicked(userClicked: Boolean = false) {
        vmDelegate.closeScreen(userClicked)
    }

    /**
     * Only the first loaded offer is bought. With no offers loaded, the click does nothing.
     */
    fun onCtaButtonClicked(activity: Activity) {
        val offer = vmDelegate
            .offers
            .firstOrNull()
            ?: return

        vmDelegate.purchase(offer, activity)
    }

    fun onViewCreated(activity: AppCompatActivity) {
        val premiumHelper = PremiumHelper.getInstance()
        // The contrast check runs only in debug mode when the configuration flag is on.
        if (premiumHelper.isDebugMode &&
            premiumHelper.configuration.get(BuildConfig.PH_ENABLE_CONTRAST_CHECKER)
        ) {
            RuntimeContrastChecker().checkThemeContrastValidity(activity)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling stops further ticks and the timed close once the ViewModel is gone.
        timer?.cancel()
    }
}
