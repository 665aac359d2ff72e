package com.melvaro.theme

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

/**
 * Creates and remembers an [IndicationNodeFactory] that shows a colored background when the component is
 * dragged, focused, hovered, or pressed.
 *
 * @param color The color that will be displayed as the base for all colored background effects. The individual
 * colors will be derived from this base color and each respective alpha value.
 * @param draggedAlpha the alpha component for with [color] that will be shown as the background when the component is
 * dragged.
 * @param focusedAlpha the alpha component for with [color] that will be shown as the background when the component is
 * focused.
 * @param hoveredAlpha the alpha component for with [color] that will be shown as the background when the component is
 * hovered.
 * @param pressedAlpha the alpha component for with [color] that will be shown as the background when the component is
 * pressed.
 * @param animationSpec the [AnimationSpec] configuring the animation of the state change for entering an
 * interaction.
 * @param exitAnimationSpec the [AnimationSpec] configuring the animation when leaving an interaction.
 *
 * @see [rememberColoredIndication]
 */
@Composable
fun rememberColoredIndication(
    color: Color,
    draggedAlpha: Float = 0.16f,
    focusedAlpha: Float = 0.1f,
    hoveredAlpha: Float = 0.08f,
    pressedAlpha: Float = 0.1f,
    animationSpec: AnimationSpec<Float>? = snap(),
    exitAnimationSpec: AnimationSpec<Float>? = snap()
): IndicationNodeFactory {
    // remember has no keys, so the factory built on first composition is kept, and later changes
    // to the color, alphas or specs are not picked up.
    return remember {
        // copy replaces alpha rather than scaling it, so a base color at alpha 0.5 with
        // hoveredAlpha 0.08 gives a hover color at alpha 0.08, not 0.04.
        ColoredIndication(
            hovered = color.copy(alpha = hoveredAlpha),
            pressed = color.copy(alpha = pressedAlpha),
            focused = color.copy(alpha = focusedAlpha),
            dragged = color.copy(alpha = draggedAlpha),
            animationSpec = animationSpec,
            exitAnimationSpec = exitAnimationSpec
        )
    }
}

/**
 * Creates and remembers an [IndicationNodeFactory] that shows a colored background when the component is
 * dragged, focused, hovered, or pressed.
 *
 * @param hoveredColor the color that will be shown as the background when the component is
 * hovered.
 * @param pressedColor the color that will be shown as the background when the component is
 * pressed.
 * @param focusedColor the color that will be shown as the background when the component is
 * focused.
 * @param draggedColor the color that will be shown as the background when the component is
 * dragged.
 * @param animationSpec the [AnimationSpec] configuring the animation of the state change for entering an
 * interaction.
 * @param exitAnimationSpec the [AnimationSpec] configuring the animation when leaving an interaction.
 *
 * @see [rememberColoredIndication]
 */
@Composable
fun rememberColoredIndication(
    hoveredColor: Color = Color.Unspecified,
    pressedColor: Color = Color.Unspecified,
    focusedColor: Color = Color.Unspecified,
    draggedColor: Color = Color.Unspecified,
    animationSpec: AnimationSpec<Float>? = snap(),
    exitAnimationSpec: AnimationSpec<Float>? = snap()
): IndicationNodeFactory {
    // remember has no keys, so the colors and specs given on first composition are the ones the
    // factory keeps.
    return remember {
        // Colors are passed as given, so any state not supplied stays Color.Unspecified.
        ColoredIndication(
            hovered = hoveredColor,
            pressed = pressedColor,
            focused = focusedColor,
            dragged = draggedColor,
            animationSpec = animationSpec,
            exitAnimationSpec = exitAnimationSpec,
        )
    }
}
