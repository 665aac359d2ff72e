/*
 * Drives the app preview end to end. It renders a JSON layout that uses a variable, then switches
 * to the catalogue, edits a sample text and picks a new button colour through the ring picker. The
 * colour is checked by drawing the whole window into a bitmap and sampling the preview button's
 * pixels, which needs native graphics mode.
 */
package com.evritec.composeremote

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppPreviewTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun previewsJsonThenTheCatalogueRendersAnEditedTextAndAPickedColour() {
        // The {greeting} reference must resolve from variables, so Hello appearing proves the
        // substitution happened.
        rule.setContent { AppPreview("""{"layout": {"type": "Text", "content": "{greeting}"}, "variables": {"greeting": "Hello"}}""") }
        rule.onNodeWithText("Hello").assertExists()

        rule.onNodeWithText("Catalogue preview").performClick()
        rule.onNode(hasSetTextAction() and hasText("Sample Text")).performTextReplacement("Edited text")
        // Excluding the editable field leaves only the preview's text, so the edit must have
        // reached the rendered layout.
        rule.onNode(hasText("Edited text") and !hasSetTextAction()).assertExists()

        // The Button editor: a tap on the swatch beside its background colour opens the picker; a drag to
        // the left of the ring's centre and a little up (the 280dp ring lies below the dialog's title), at
        // about 188° into the 10° segment that starts at 180°, picks that segment's cyan.
        rule.onNodeWithText("Button").performClick()
        rule.onNodeWithText("▶ Button Properties").performClick()
        // Checking the starting colour first shows that the later cyan comes from the pick.
        assertEquals(Color(0xFF3B82F6), previewButtonEdge())
        rule.onNode(hasSetTextAction() and hasText("#3B82F6")).performScrollTo().performTouchInput { click(Offset(right + 20.dp.toPx(), centerY)) }
        rule.onNodeWithText("Pick a color").performTouchInput {
            // The ring's centre lies half its 280dp width from the title's left edge and 175dp
            // below the title's bottom.
            val ringCentre = Offset(left + 140.dp.toPx(), bottom + 175.dp.toPx())
            swipe(ringCentre, ringCentre - Offset(130.dp.toPx(), 18.dp.toPx()))
        }
        // onNode needs exactly one match, so only one clickable node may exist inside the dialog
        // at this point.
        rule.onNode(hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        assertEquals(Color(0xFF00FFFF), previewButtonEdge())
    }

    // The rendered preview button's colour just inside its left edge.
    private fun previewButtonEdge(): Color {
        // onLast takes the last matching node, which must be the preview's button. Scrolling first
        // puts its bounds inside the window bitmap.
        val button = rule.onAllNodes(hasText("Button") and !hasSetTextAction()).onLast().performScrollTo().fetchSemanticsNode().boundsInWindow
        val window = rule.activity.window.decorView
        val pixels = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
        return Color(pixels.getPixel(button.left.toInt() + 2, button.center.y.toInt()))
    }
}
