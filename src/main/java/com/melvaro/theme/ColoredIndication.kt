package com.melvaro.theme

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import kotlinx.coroutines.launch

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

// Draws the colour of the latest ongoing interaction (press, drag, focus, hover) over the content,
// fading it in with animationSpec and out with exitAnimationSpec (no spec: at once).
data class ColoredIndication(
    val hovered: Color,
    val pressed: Color,
    val focused: Color,
    val dragged: Color,
    val animationSpec: AnimationSpec<Float>?,
    val exitAnimationSpec: AnimationSpec<Float>?,
) : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode = ColoredIndicationNode(interactionSource, this)
}

private class ColoredIndicationNode(
    private val interactionSource: InteractionSource,
    private val indication: ColoredIndication,
) : Modifier.Node(), DrawModifierNode {
    private val alpha = Animatable(0f)
    private var color = Color.Unspecified

    override fun onAttach() {
        coroutineScope.launch {
            val ongoing = mutableListOf<Interaction>()
            interactionSource.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Release -> ongoing.remove(interaction.press)
                    is PressInteraction.Cancel -> ongoing.remove(interaction.press)
                    is DragInteraction.Stop -> ongoing.remove(interaction.start)
                    is DragInteraction.Cancel -> ongoing.remove(interaction.start)
                    is FocusInteraction.Unfocus -> ongoing.remove(interaction.focus)
                    is HoverInteraction.Exit -> ongoing.remove(interaction.enter)
                    else -> ongoing.add(interaction)
                }
                val target = when (ongoing.lastOrNull()) {
                    is PressInteraction.Press -> indication.pressed
                    is DragInteraction.Start -> indication.dragged
                    is FocusInteraction.Focus -> indication.focused
                    is HoverInteraction.Enter -> indication.hovered
                    else -> null
                }
                launch {
                    if (target != null) {
                        color = target
                        animateTo(1f, indication.animationSpec)
                    } else {
                        animateTo(0f, indication.exitAnimationSpec)
                    }
                }
            }
        }
    }

    private suspend fun animateTo(value: Float, spec: AnimationSpec<Float>?) {
        if (spec != null) alpha.animateTo(value, spec) { invalidateDraw() } else alpha.snapTo(value)
        invalidateDraw()
    }

    override fun ContentDrawScope.draw() {
        drawContent()
        if (color.isSpecified && alpha.value > 0f) drawRect(color, alpha = color.alpha * alpha.value)
    }
}
