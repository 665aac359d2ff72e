package com.evritec.composeremote

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPreviewTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun previewsJsonThenTheCatalogueRendersAnEditedText() {
        rule.setContent { AppPreview("""{"layout": {"type": "Text", "content": "{greeting}"}, "variables": {"greeting": "Hello"}}""") }
        rule.onNodeWithText("Hello").assertExists()

        rule.onNodeWithText("Catalogue preview").performClick()
        rule.onNode(hasSetTextAction() and hasText("Sample Text")).performTextReplacement("Edited text")
        rule.onNode(hasText("Edited text") and !hasSetTextAction()).assertExists()
    }
}
