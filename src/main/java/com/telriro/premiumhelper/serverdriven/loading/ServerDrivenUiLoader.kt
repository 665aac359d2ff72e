package com.telriro.premiumhelper.serverdriven.loading

import com.evritec.composeremote.component.LayoutWithVariables

internal interface ServerDrivenUiLoader {
    /**
     * Suspends until a layout and its variables are loaded; null when loading failed.
     */
    suspend fun loadJson(): LayoutWithVariables?
}
