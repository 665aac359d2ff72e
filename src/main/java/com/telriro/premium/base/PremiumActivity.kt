/*
 * The subclass supplies the view model, which provides the layout and all behaviour, so the
 * activity only wires views to it. Clicks, close and back go to the view model. Three flows drive
 * the screen: the UI state sets progress, prices and whether the CTA is enabled; the timer flow
 * sets the optional timer text; and every one-off event ends the activity.
 */
package com.telriro.premium.base

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.telriro.premiumhelper.R
import com.telriro.premiumhelper.util.theme.PHThemeHelper
import kotlinx.coroutines.launch

/**
 * A paywall screen: shows the layout its view model names with the offer's price, buys on the CTA
 * and closes on the close button or back.
 */
abstract class PremiumActivity : AppCompatActivity() {

    abstract val viewModel: PremiumViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById calls below. It must contain btnCta,
        // tvPriceCurrent, progress and btnClose, while tvPriceOld and tvTimer may be absent.
        setContentView(viewModel.layoutResId)
        val themeHelper = PHThemeHelper(this)
        themeHelper.getCurrentTheme()?.let { themeHelper.bindPremiumPhTheme(this, it) }
        viewModel.onViewCreated(this)

        val ctaButton = findViewById<TextView>(R.id.btnCta)
        val priceText = findViewById<TextView>(R.id.tvPriceCurrent)
        val oldPriceText = findViewById<TextView?>(R.id.tvPriceOld)
        val timerText = findViewById<TextView?>(R.id.tvTimer)
        val progress = findViewById<View>(R.id.progress)
        // This assignment replaces all paint flags with the strike-through flag alone.
        oldPriceText?.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
        ctaButton.setOnClickListener { viewModel.onCtaButtonClicked(this) }
        findViewById<View>(R.id.btnClose).setOnClickListener { viewModel.onCloseButtonClicked(userClicked = true) }
        // Back does not finish the screen directly. Like the close button, it goes through the
        // view model, and the screen ends only when an event arrives.
        onBackPressedDispatcher.addCallback(this) { viewModel.onCloseButtonClicked(userClicked = true) }

        lifecycleScope.launch {
            // Collection runs only while the screen is started and resumes when it returns, so
            // hidden views are not updated in the background.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.uiState.collect { state ->
                        progress.isVisible = state is PremiumUiState.Loading
                        // The CTA can be clicked only once an offer has loaded; any other state
                        // disables it.
                        ctaButton.isEnabled = state is PremiumUiState.Success
                        if (state is PremiumUiState.Success) {
                            ctaButton.setText(state.data.ctaButtonText)
                            priceText.text = state.data.priceText
                            oldPriceText?.text = state.data.oldPriceText
                            oldPriceText?.isVisible = state.data.oldPriceText != null
                        }
                    }
                }
                launch {
                    viewModel.timerState.collect {
                        timerText?.text = it
                        // The timer text is shown only while the timer flow holds a value.
                        timerText?.isVisible = it != null
                    }
                }
                launch {
                    viewModel.eventsFlow.collect { event ->
                        when (event) {
                            is PremiumUiEvent.OpenNewScreen -> startActivity(Intent(this@PremiumActivity, event.activityClass))
                            PremiumUiEvent.CloseScreen -> Unit
                        }
                        // Every event closes the paywall: OpenNewScreen starts its activity first,
                        // and CloseScreen only finishes.
                        finish()
                    }
                }
            }
        }
    }
}
