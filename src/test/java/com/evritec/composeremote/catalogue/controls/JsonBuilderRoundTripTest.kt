/*
 * Checks that JsonBuilder output survives a round trip: built JSON is parsed back with the shared
 * json parser, and a children list keeps its order when one more child is added.
 */
package com.evritec.composeremote.catalogue.controls

import com.evritec.composeremote.utils.json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

class JsonBuilderRoundTripTest {

    @Test
    fun textWithQuotesBackslashesAndLineBreaksParsesBack() {
        // Quotes, a backslash and a newline all need escaping in the built string, or parsing
        // fails or yields different content.
        val text = "Say \"hi\" \\ then\nbye"
        val built = JsonBuilder().setType("text").setText("content", text).buildJsonString()
        assertEquals(text, json.parseToJsonElement(built).jsonObject["content"]?.jsonPrimitive?.content)
    }

    @Test
    fun childAddedAfterAGivenListIsAppended() {
        val first = createTextComponent("first")
        val second = createTextComponent("second")
        val column = JsonBuilder().setChildren(listOf(first)).addChild(second).build()
        assertEquals(listOf(first, second), column["children"])
    }
}
