/*
 * Draws the paywall from the view model's state and closes the screen on its events. The
 * composable is drawn only for PremiumJsonViewState, so Loading and NoLayout leave the screen
 * empty. The view model comes from its own factory tied to this activity.
 */
package com.telriro.premiumhelper.serverdriven.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.telriro.premium.base.PremiumUiEvent
import com.telriro.premiumhelper.serverdriven.PremiumJsonView
import kotlinx.coroutines.launch

/**
 * The paywall whose layout the server gives.
 */
class ServerDrivenActivity : ComponentActivity() {

    private val viewModel: ServerDrivenViewModel by viewModels { ServerDrivenViewModel.factoryProducer(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val state by viewModel.uiState.collectAsState()
            (state as? JsonViewState.PremiumJsonViewState)?.let {
                PremiumJsonView(it.layout, it.priceText, it.onCloseButtonClick, it.onCtaButtonClick)
            }
        }
        lifecycleScope.launch {
            // Events are collected only while the activity is at least started. Every event
            // finishes the activity; an OpenNewScreen event first starts the given activity.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.vmDelegate.eventsFlow.collect { event ->
                    if (event is PremiumUiEvent.OpenNewScreen) {
                        startActivity(Intent(this@ServerDrivenActivity, event.activityClass))
                    }
                    finish()
                }
            }
        }
    }
}
