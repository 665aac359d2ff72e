/*
 * Exposes a premium screen's events as a Flow and its current UI state, typed by SS, as a
 * StateFlow.
 */
package com.telriro.premium.delegate

import com.telriro.premium.base.PremiumUiEvent
import com.telriro.premium.base.PremiumUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface PremiumStateOwner<SS : Any> {
    val eventsFlow: Flow<PremiumUiEvent>
    val uiState: StateFlow<PremiumUiState<SS>>
}
