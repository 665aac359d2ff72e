/*
 * One-shot navigation commands: open a given Activity class, or close the current screen.
 */
package com.telriro.premium.base

import android.app.Activity

sealed interface PremiumUiEvent {
    data class OpenNewScreen(val activityClass: Class<out Activity>) : PremiumUiEvent
    data object CloseScreen : PremiumUiEvent
}
