/*
 * Renders JSON layouts through the dynamic layout composables under Robolectric and checks three
 * things. The first test covers every node type with its variables and click handler, the second
 * colours that depend on the theme in a modifier and a pager indicator, and the third the fallback
 * for JSON that does not parse. Layouts are decoded from the companion's JSON with the shared json
 * instance. Colour checks draw the window into a bitmap and need native graphics mode.
 */
package com.evritec.composeremote

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evritec.composeremote.component.DynamicLayoutWithVariables
import com.evritec.composeremote.component.LayoutWithVariables
import com.evritec.composeremote.component.LocalDarkTheme
import com.evritec.composeremote.component.ProvideClickHandler
import com.evritec.composeremote.utils.json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class DynamicLayoutTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun rendersEveryNodeTypeWithVariablesAndHandsOnClicks() {
        val layout = json.decodeFromString(LayoutWithVariables.serializer(), LAYOUT)
        // Every onClick name the layout fires is appended here, so the list shows both which
        // actions fired and how often.
        val clicks = mutableListOf<String>()
        rule.setContent {
            ProvideClickHandler({ clicks += it }) {
                // The second argument adds a locals map, which the button's {locals#pricing_text}
                // reads to show $4.99.
                DynamicLayoutWithVariables(layout, mapOf("locals" to mapOf("pricing_text" to "$4.99")))
            }
        }
        rule.onNodeWithText("Go Premium").assertExists()
        // The annotated text appears with its marker and braces removed.
        rule.onNodeWithText("Read the terms").assertExists()
        // Only the first pager page is expected on screen at the start.
        rule.onNodeWithText("Page 1").assertExists()
        rule.onNodeWithText("Free").assertExists()
        // No ads comes from the featureCell template's {name}, which is filled from each feature
        // rather than from the variables.
        rule.onNodeWithText("No ads").assertExists()
        rule.onNodeWithText("Buy for $4.99").performClick()
        // One click fires button_click exactly once and fires nothing else.
        assertEquals(listOf("button_click"), clicks)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun referencesInsideAModifierAndThePagerIndicatorFollowTheTheme() {
        val layout = json.decodeFromString(LayoutWithVariables.serializer(), THEMED)
        rule.setContent {
            Row {
                // Two equal halves render the same layout, the left in light theme and the right
                // in dark.
                for (dark in listOf(false, true)) Box(Modifier.weight(1f)) {
                    CompositionLocalProvider(LocalDarkTheme provides dark) { DynamicLayoutWithVariables(layout) }
                }
            }
        }
        // Waiting for idle lets composition and layout finish before the window is drawn.
        rule.waitForIdle()
        val window = rule.activity.window.decorView
        val pixels = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
        // Collects the distinct colours of the left (0) or right (1) half; on a 1080px window,
        // half 1 scans x = 540..1079.
        fun colours(half: Int) = (0 until pixels.height).flatMap { y ->
            (0 until pixels.width / 2).map { x -> pixels.getPixel(half * pixels.width / 2 + x, y) }
        }.toSet()
        // Each half must hold its own side of the surface pair and of the accent pair. This proves
        // that a reference inside a background modifier and the active dot colour both follow
        // LocalDarkTheme.
        assertTrue(colours(0).containsAll(listOf(0xFF336699.toInt(), 0xFF00FF00.toInt())))
        assertTrue(colours(1).containsAll(listOf(0xFF993366.toInt(), 0xFFFFFF00.toInt())))
    }

    @Test
    fun brokenLayoutRendersTheEmptyLayout() {
        // The JSON ends right after "Hello" with two closing braces missing, so parsing fails.
        rule.setContent { JsonPreview("""{"layout": {"type": "Text", "content": "Hello"""") }
        // Nothing of the partial Text may appear, because the whole layout falls back to empty.
        rule.onNodeWithText("Hello").assertDoesNotExist()
    }

    private companion object {
        /**
         * One pager page and 16-size dots leave plenty of pixels in the surface and active dot
         * colours. The surface comes from variables and the accent from themes, each as a
         * light|dark pair.
         */
        const val THEMED = """
{"layout": {"type": "Column", "modifier": {"fillMaxSize": true, "background": {"color": "{surface}"}}, "children": [
  {"type": "HorizontalPager", "modifier": {"fillMaxWidth": true, "height": 40}, "children": [{"type": "Text", "content": "Page"}],
   "indicator": {"type": "Dots", "activeDotColor": "{accent}", "dotSize": 16}}]},
 "variables": {"surface": "#336699|#993366"}, "themes": {"accent": "#00FF00|#FFFF00"}}
"""
        /**
         * One node of each type. Title, surface and brand come from variables and themes, the
         * heading colour is an inline light|dark pair, and the gradient uses three-digit hex.
         */
        const val LAYOUT = """
{"layout": {"type": "Column", "modifier": {"fillMaxSize": true, "background": {"color": "{surface}"}, "verticalScroll": true},
  "horizontalAlignment": "CenterHorizontally", "children": [
  {"type": "Text", "content": "{title}", "fontFamily": "serif", "textStyle": {"fontSize": 24, "fontWeight": "Bold", "color": "#1C1C1E|#FFFFFF"}},
  {"type": "Text", "annotated": {"content": "Read the @1{terms}", "items": [{"url": {"value": "https://example.com"}}]}},
  {"type": "Row", "modifier": {"fillMaxWidth": true}, "horizontalArrangement": "SpaceBetween", "children": [
    {"type": "Box", "modifier": {"size": 48, "background": {"linearGradient": {"colorStops": [
      {"position": 0, "color": "#F00"}, {"position": 1, "color": "#00F"}]}, "cornerRadius": 8}}, "children": []},
    {"type": "Spacer", "modifier": {"width": 8, "weight": 0}},
    {"type": "Image", "src": "https://example.com/a.png", "contentScale": "Crop", "modifier": {"width": 64, "height": 64}}]},
  {"type": "HorizontalPager", "modifier": {"fillMaxWidth": true, "height": 80},
   "children": [{"type": "Text", "content": "Page 1"}, {"type": "Text", "content": "Page 2"}], "indicator": {"type": "Dots"}},
  {"type": "GradientBox", "colors": ["#FF0000", "#0000FF"], "modifier": {"fillMaxWidth": true, "height": 40}},
  {"type": "FeaturesTable", "modifier": {"fillMaxWidth": true},
   "features": [{"name": "No ads", "isPro": true, "iconUrl": ""}, {"name": "Basic filters", "isPro": false, "iconUrl": ""}],
   "leading": {"type": "Text", "content": "Free"}, "trailing": {"type": "Text", "content": "Pro"},
   "featureCell": {"type": "Text", "content": "{name}"},
   "defaultCell": {"type": "Text", "content": "-"}, "proCell": {"type": "Text", "content": "+"}},
  {"type": "Button", "onClick": "button_click", "shape": "RoundedCorner", "backgroundColor": "{brand}", "contentColor": "#FFFFFF",
   "modifier": {"fillMaxWidth": true}, "children": [{"type": "Text", "content": "Buy for {locals#pricing_text}"}]}]},
 "variables": {"title": "Go Premium", "surface": "#FFFFFF|#000000"}, "themes": {"brand": "#007AFF"}}
"""
    }
}
