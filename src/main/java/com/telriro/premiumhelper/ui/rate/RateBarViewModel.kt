/*
 * Backs a star-rating dialog. Star taps rewrite UiState in a StateFlow. Rate, feedback and finish
 * push one-shot RateBarEvent values into a buffered channel, which the UI collects as
 * rateDialogEvents. The analyticsSent flag lets only the first rating event through, and rated
 * records whether onRate ran so that finish can report DIALOG or NONE. Support emails are read
 * once at construction; if either is blank, feedback does nothing and the thanks text is shown
 * instead.
 */
package com.telriro.premiumhelper.ui.rate

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.telriro.premiumhelper.BuildConfig
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.R
import com.telriro.premiumhelper.configuration.Configuration
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

internal class RateBarViewModel(
    savedStateHandle: SavedStateHandle
) : ViewModel() {
    /**
     * Set by the first sendAnalyticsEvent call, so later rate or cancel actions are not logged.
     */
    private var analyticsSent = false
    /**
     * Because the channel is buffered, trySend succeeds without a waiting collector until the
     * buffer fills. With receiveAsFlow, each event reaches only one collector.
     */
    private val _rateDialogChannel = Channel<RateBarEvent>(Channel.BUFFERED)
    private val rateSource: String by lazy {
        // Falls back to "unknown" when the screen was opened without a rate_source argument.
        savedStateHandle.get<String>("rate_source") ?: "unknown"
    }

    private val configuration: Configuration = PremiumHelper.getInstance().configuration
    /**
     * The cast throws if the configuration value is not a String.
     */
    private val supportEmail = configuration.get(BuildConfig.PH_SUPPORT_EMAIL) as String
    private val supportVipEmail = configuration.get(BuildConfig.PH_SUPPORT_VIP_EMAIL) as String
    private val emptyEmails = supportEmail.isBlank() || supportVipEmail.isBlank()

    /**
     * Starts with no stars selected, and the feedback text depends on whether both support emails
     * are set.
     */
    private val _uiState = MutableStateFlow(
        UiState(
            false,
            false,
            false,
            false,
            false,
            false,
            if (emptyEmails) R.string.rate_dialog_thanks else R.string.send_us_a_feedback,
            true,
            false
        )
    )
    val rateDialogEvents: Flow<RateBarEvent> = _rateDialogChannel.receiveAsFlow()
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()
    private var rated = false

    init {
        // Reported once for each view model instance.
        PremiumHelper.getInstance().analytics.onRateUsShown()
    }

    /**
     * The highest set flag wins. Since starNSelected sets every lower flag too, star3Selected
     * gives flags 1 to 3 and a grade of 3; with no flag set the grade is 0.
     */
    private val selectedGrade: Int
        get() {
            return if (uiState.value.star5Selected)
                5
            else if (uiState.value.star4Selected)
                4
            else if (uiState.value.star3Selected)
                3
            else if (uiState.value.star2Selected)
                2
            else if (uiState.value.star1Selected)
                1
            else
                0
        }

    private fun sendAnalyticsEvent(action: String, grade: Int) {
        // Only the first call logs. After onRate, a later finish does not log a cancel.
        if (analyticsSent) return

        analyticsSent = true
        PremiumHelper.getInstance().analytics.onRating(
            grade = grade,
            type = "stars",
            action = action,
            source = rateSource,
            isDebug = PremiumHelper.getInstance().isDebugMode
        )
    }

    fun finish() {
        // This is logged as a cancel with grade 0 only when neither rate nor feedback ran first.
        sendAnalyticsEvent("cancel", 0)
        _rateDialogChannel.trySend(
            RateBarEvent.FlowCompleted(
                if (rated) RateHelper.RateUi.DIALOG else RateHelper.RateUi.NONE
            )
        )
    }

    fun onFeedback() {
        // With a blank email, no event is sent and no analytics are recorded.
        if (emptyEmails) return

        _rateDialogChannel.trySend(RateBarEvent.SendToSupport(supportEmail, supportVipEmail))
        with(selectedGrade) {
            sendAnalyticsEvent("rate", this)
            // Only grade 5 counts as positive; grade 4 or lower stores the negative intent.
            if (this > 4) {
                PremiumHelper.getInstance().preferences.set("rate_intent", "positive")
                PremiumHelper.getInstance().analytics.onRateUsPositive()
            } else {
                PremiumHelper.getInstance().preferences.set("rate_intent", "negative")
            }

            PremiumHelper.getInstance().analytics.onRateReviewDone()
        }
    }

    fun onRate() {
        // withDelay uses its default, false.
        _rateDialogChannel.trySend(RateBarEvent.SendToGooglePlay())
        PremiumHelper.getInstance().preferences.set("rate_intent", "positive")
        sendAnalyticsEvent("rate", selectedGrade)
        PremiumHelper.getInstance().analytics.onRateUsPositive()
        PremiumHelper.getInstance().analytics.onRateReviewDone()
        // Makes the later finish report RateUi.DIALOG instead of NONE.
        rated = true
    }

    /**
     * Each starN function sets stars 1 to N and clears the rest, so selectedGrade reads back N.
     * The last two positional arguments are false for stars 1 to 4.
     */
    fun star1Selected() {
        _uiState.update {
            it.copy(
                star1Selected = true,
                star2Selected = false,
                star3Selected = false,
                star4Selected = false,
                star5Selected = false,
                showStars = true,
                feedbackTextRes = it.feedbackTextRes,
                false,
                false
            )
        }
    }

    fun star2Selected() {
        _uiState.update {
            it.copy(
                star1Selected = true,
                star2Selected = true,
                star3Selected = false,
                star4Selected = false,
                star5Selected = false,
                showStars = true,
                feedbackTextRes = it.feedbackTextRes,
                false,
                false
            )
        }
    }

    fun star3Selected() {
        _uiState.update {
            it.copy(
                star1Selected = true,
                star2Selected = true,
                star3Selected = true,
                star4Selected = false,
                star5Selected = false,
                showStars = true,
                feedbackTextRes = it.feedbackTextRes,
                false,
                false
            )
        }
    }

    fun star4Selected() {
        _uiState.update {
            it.copy(
                star1Selected = true,
                star2Selected = true,
                star3Selected = true,
                star4Selected = true,
                star5Selected = false,
                showStars = true,
                feedbackTextRes = it.feedbackTextRes,
                false,
                false
            )
        }
    }

    /**
     * Unlike the other four, a five-star selection hides the stars and sets both trailing flags to
     * true.
     */
    fun star5Selected() {
        _uiState.update {
            it.copy(
                star1Selected = true,
                star2Selected = true,
                star3Selected = true,
                star4Selected = true,
                star5Selected = true,
                showStars = false,
                feedbackTextRes = it.feedbackTextRes,
                true,
                true
            )
        }
    }

    companion object {
        private const val POSITIVE_GRADE_LIMIT = 4
    }
}
