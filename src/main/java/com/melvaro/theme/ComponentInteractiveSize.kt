/*
 * Pairs the interactive sizes for touch and non-touch input, both unspecified by default.
 */
package com.melvaro.theme

import androidx.compose.ui.unit.Dp

public data class ComponentInteractiveSize(
    val nonTouchInteractionSize: Dp = Dp.Unspecified,
    val touchInteractionSize: Dp = Dp.Unspecified,
)
