/*
 * Forwards the application and saved state handle unchanged to PremiumViewModel and adds no
 * members of its own.
 */
package com.telriro.premium.base.relaunch

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import com.telriro.premium.base.PremiumViewModel

class RelaunchViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle) : PremiumViewModel(application, savedStateHandle)
