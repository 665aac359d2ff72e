/*
 * Holds two shared label lambdas for RowScope slots such as button content: one shows "X" and one
 * shows "Add Gradient Stop".
 */
package com.evritec.composeremote.catalogue.controls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.melvaro.Text

internal val xButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "X")
}

internal val addGradientStopLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Add Gradient Stop")
}
