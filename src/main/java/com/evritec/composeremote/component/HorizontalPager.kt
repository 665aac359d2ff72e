/*
 * Renders a pager described by a map. Its "children" list supplies one page each, drawn through
 * DynamicComponent. An optional "indicator" map adds a row of animated dots under the pages when
 * its type is "Dots". Every property is read through readProperty, which applies defaults,
 * "{name}" variable references and numeric conversion. The pager and the dot row share one
 * PagerState, so the highlighted dot follows the page being shown.
 */
package com.evritec.composeremote.component

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateValueAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evritec.composeremote.theme.resolveColor
import com.evritec.composeremote.utils.getVariable

// Reads [key] from the map (falling back to [default] when the key is absent), resolves
// "{name}" references against the map's "variables", converts numbers to the requested
// numeric type and applies variable substitution to the result.
@Suppress("UNCHECKED_CAST")
private inline fun <reified T : Any> Map<String, Any?>.readProperty(key: String, default: T?): T? {
    var raw = runCatching { this[key] }
        .onFailure { println("Error: ${it.message} - $key") }
        .getOrNull()
    // The default replaces raw here only when the key is missing. A key that is present with a
    // null value still ends up with the default after conversion below.
    if (raw == null && !containsKey(key)) {
        raw = default
    }
    val source = if (raw is String && raw.startsWith("{") && raw.endsWith("}")) {
        val name = raw.substring(1, raw.lastIndex)
        // Names containing "#" go to resolveNestedVariable and all other names go to getVariable.
        // Both look up the map's "variables" entry, or an empty map when that entry is absent or
        // is not a map.
        if (name.contains("#")) {
            resolveNestedVariable(this["variables"] as? Map<String, Any?> ?: emptyMap(), name)
        } else {
            getVariable((this["variables"] as? Map<String, Any?>) ?: emptyMap(), name)
        }
    } else {
        raw
    }
    // A number is converted to the requested type, so 8.9 read as Int becomes 8 by truncation. A
    // value that is not a number and fails the cast becomes null and falls back to the default.
    val value = when (T::class) {
        Float::class -> if (source is Number) source.toFloat() as T else source as? T
        Double::class -> if (source is Number) source.toDouble() as T else source as? T
        Int::class -> if (source is Number) source.toInt() as T else source as? T
        Long::class -> if (source is Number) source.toLong() as T else source as? T
        else -> source as? T
    } ?: default
    // The last argument is true only for keys that start with "gradient".
    return value?.let { withVariables(it, this, key.startsWith("gradient")) } as T?
}

@Composable
fun HorizontalPager(
    componentMap: Map<String, Any?>,
    modifier: Modifier = Modifier
) {
    // If "children" is missing or is not a list, the result is the empty default. The pager then
    // has zero pages and no dots are drawn.
    val children = componentMap.readProperty<List<Map<String, Any>>>("children", emptyList())!!

    val indicatorMap = componentMap.readProperty<Map<String, Any?>>("indicator", null)

    // The page count is read from the children list, which is also used to size the indicator.
    val pagerState = rememberPagerState(pageCount = { children.size })

    Column(
        modifier = modifier.map(componentMap),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        HorizontalPager(state = pagerState) { page ->
            val currentChild = children[page]
            if (currentChild != null) {
                DynamicComponent(currentChild)
            }
        }

        indicatorMap?.let {
            // Only the "Dots" type draws anything. A missing type reads as the default, and it or
            // any other type shows no indicator.
            val type = it.readProperty("type", "")!!
            if (type == "Dots") {
                val darkTheme = isDarkTheme()
                val activeColor = it.readProperty<String>("activeDotColor", null)
                val inactiveColor = it.readProperty<String>("inactiveDotColor", null)
                // The type is inferred from the Int defaults, so fractional dot sizes and spacings
                // are truncated before they become dp.
                val dotSize = it.readProperty("dotSize", 8)!!
                val spacing = it.readProperty("spacing", 8)!!
                val activeDotScale = it.readProperty("activeDotScale", 1.3f)!!

                // If a color property is absent, the dot uses blue when active and gray when
                // inactive.
                val finalActiveColor = activeColor?.resolveColor(isDarkTheme = darkTheme) ?: Color.Blue
                val finalInactiveColor = inactiveColor?.resolveColor(isDarkTheme = darkTheme) ?: Color.Gray

                HorizontalPagerIndicator(
                    pagerState = pagerState,
                    count = children.size,
                    activeColor = finalActiveColor,
                    inactiveColor = finalInactiveColor,
                    spacing = spacing.dp,
                    dotSize = dotSize.dp,
                    scale = activeDotScale,
                    modifier = Modifier.map(it)
                )
            }
        }
    }
}

@Composable
fun HorizontalPagerIndicator(
    pagerState: PagerState,
    count: Int,
    activeColor: Color,
    inactiveColor: Color,
    spacing: Dp = 8.dp,
    dotSize: Dp = 8.dp,
    scale: Float = 1f,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        for (i in 0 until count) {
            // Only the dot whose index equals the pager's current page is drawn as active.
            val active = pagerState.currentPage == i
            // A spacer goes before each dot after the first, so three dots get two gaps.
            if (i != 0 && i != count) {
                Spacer(Modifier.size(spacing))
            }
            IndicatorDot(
                size = dotSize,
                selected = active,
                activeColor = activeColor,
                inactiveColor = inactiveColor,
                activeScale = scale
            )
        }
    }
}

@Composable
private fun IndicatorDot(
    size: Dp,
    selected: Boolean,
    activeColor: Color,
    inactiveColor: Color,
    activeScale: Float
) {
    val targetColor = if (selected) activeColor else inactiveColor
    // When selection changes, the color and scale animate toward their new targets instead of
    // jumping.
    val color by animateColorAsState(targetColor)

    val targetScale = if (selected) activeScale else 1f
    val scale by animateValueAsState(targetScale, Float.VectorConverter)

    // The scale is applied at draw time, so the layout size stays at size and an enlarged active
    // dot does not push its neighbours apart.
    Box(
        Modifier
            .size(size)
            .scale(scale)
            .background(color, CircleShape)
    )
}
