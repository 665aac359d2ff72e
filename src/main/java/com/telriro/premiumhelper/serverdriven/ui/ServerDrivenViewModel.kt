/*
 * Combines the purchase state of a PremiumVMDelegate with the layout published by
 * ServerDrivenLayoutManager into one JsonViewState for a server-driven paywall screen. When the
 * delegate's uiState is first collected, it triggers loadOffers. After that, each pair of delegate
 * state and layout state is combined. A present layout yields a PremiumJsonViewState with the
 * price text and close and purchase callbacks, and a null layout yields NoLayout. The combined
 * flow starts eagerly in viewModelScope with Loading as its first value, and the companion factory
 * builds the ViewModel from CreationExtras.
 */
package com.telriro.premiumhelper.serverdriven.ui

import android.app.Application
import android.content.Context

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras

import com.telriro.premium.base.PhPremiumUiSuccess
import com.telriro.premium.base.PremiumOffersCoordinator
import com.telriro.premium.base.PremiumUiState
import com.telriro.premium.delegate.PremiumArgs
import com.telriro.premium.delegate.PremiumScreenType
import com.telriro.premium.delegate.PremiumVMDelegate
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.serverdriven.ServerDrivenLayoutManager
import com.telriro.premiumhelper.ui.relaunch.RelaunchCoordinator
import com.telriro.premiumhelper.util.PriceFormatter

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn

import timber.log.Timber

internal class ServerDrivenViewModel(
    private val application: Application,
    private val savedStateHandle: SavedStateHandle,
    private val layoutManager: ServerDrivenLayoutManager,
    private val premiumOffersCoordinator: PremiumOffersCoordinator = PremiumOffersCoordinator(
        application,
        PriceFormatter(application),
        PremiumHelper.getInstance().configuration
    ),
    val coordinator: RelaunchCoordinator = PremiumHelper.getInstance().relaunchCoordinator,
    vmDelegateProvider: ServerDrivenVmDelegateProvider = ServerDrivenVmDelegateProvider(
        PremiumHelper.getInstance().configuration,
        application
    )
) : ViewModel() {

    /**
     * Built once per ViewModel by the provider, with viewModelScope as its coroutine scope and the
     * arguments restored from savedStateHandle.
     */
    val vmDelegate: PremiumVMDelegate<PhPremiumUiSuccess> =
        vmDelegateProvider(viewModelScope, PremiumArgs.fromSavedState(savedStateHandle))

    /**
     * Declared before uiState on purpose, since property initializers run in order and the offer
     * loading below reads this value.
     */
    internal val isStartLikeAPro = vmDelegate.screenType == PremiumScreenType.START_LIKE_PRO
    /**
     * Read from coordinator on first access and cached after that; the loadOffers call below
     * passes false for this flag and does not read this property.
     */
    internal val isOneTimeOfferAvailable: Boolean by lazy { coordinator.isOneTimeOfferAvailable }

    init {
        Timber.v("[SERVER_DRIVEN] init, ${this.hashCode()}")
    }

    val uiState: StateFlow<JsonViewState> =
        vmDelegate.uiState
            .onStart {
                // Runs when the upstream collection begins; because stateIn uses
                // SharingStarted.Eagerly, that happens during construction, so offers start
                // loading as soon as the ViewModel exists.
                vmDelegate.loadOffers(
                    skuProvider = { premiumOffersCoordinator.getSkuListToFetch(isOneTimeOfferAvailable = false, isStartLikeAPro = isStartLikeAPro) },
                    uiMapper = { offers -> premiumOffersCoordinator.createUiState(offers, isOneTimeOfferAvailable = false, isStartLikeAPro)}
                )
            }
            .combine(layoutManager.layoutState) { vmDelegateUiState, layoutState ->
                Timber.d("[SERVER_DRIVEN] uiState: $vmDelegateUiState, layoutState.variables: ${layoutState?.variables}")
                if (layoutState != null) {
                    // Only a Success state supplies a price; any other delegate state gives empty
                    // price text while the layout still renders.
                    val priceText = (vmDelegateUiState as? PremiumUiState.Success)?.data?.priceText ?: ""
                    JsonViewState.PremiumJsonViewState(
                        layoutState,
                        priceText,
                        { vmDelegate.closeScreen(true)},
                        {
                            // Only the first loaded offer is ever purchased; with no offers
                            // loaded, the purchase action closes the screen instead.
                            val offer = vmDelegate.offers.firstOrNull()
                            if (offer != null) {
                                vmDelegate.purchase(offer, it)
                            } else {
                                vmDelegate.closeScreen()
                            }
                        }
                    )
                } else {
                    // A missing layout maps to NoLayout whatever the delegate state is, so the
                    // price and callbacks are dropped.
                    Timber.w("[SERVER_DRIVEN] layoutState is null")
                    JsonViewState.NoLayout
                }
            }
            .stateIn(viewModelScope, SharingStarted.Eagerly, JsonViewState.Loading)

    companion object {

        fun factoryProducer(context: Context): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                    val application = context.applicationContext as Application
                    val savedStateHandle = extras.createSavedStateHandle()
                    // Throws IllegalArgumentException when PremiumHelper has no server-driven
                    // layout manager at creation time.
                    val layoutManager = requireNotNull(PremiumHelper.getInstance().serverDrivenLayoutManager)
                    // modelClass is not consulted, so every request returns a
                    // ServerDrivenViewModel; the remaining constructor parameters take their
                    // defaults from PremiumHelper.
                    return ServerDrivenViewModel(application, savedStateHandle, layoutManager) as T
                }
            }
        }
    }
}
