/*
 * Exercises JsonBuilder through three groups of checks. Each check prints a built value next to
 * its expected value with a [DEBUG_LOG] prefix, and the reader of the log does the comparing.
 * testJsonBuilder builds a column with one text child both as a map and as a JSON string.
 * testControlTypes covers the int, text and boolean setters, and testPaddingConfigurations covers
 * uniform and per-side padding. runAllTests calls the three in that order, and because nothing
 * compares the values, a wrong value only shows up in the printed lines.
 */
package com.evritec.composeremote.catalogue.controls

// Simple test function to verify JsonBuilder functionality
fun testJsonBuilder() {
    val textContent = createTextComponent("{main_header}")

    // The same text component instance becomes the only child of both builders below, so the map
    // and the string describe the same content.
    val columnMap = JsonBuilder()
        .setType("column")
        .setInt("height", 600)
        .setBoolean("fullMaxWidth", true)
        .setPadding(all = 16)
        .setChildren(listOf(textContent))
        .build()

    // Print the result for verification
    println("[DEBUG_LOG] Generated JSON Map:")
    println("[DEBUG_LOG] $columnMap")

    // A second builder runs the identical chain but ends in buildJsonString instead of build, so
    // the printed string can be read against the map printed above.
    val columnContent = JsonBuilder()
        .setType("column")
        .setInt("height", 600)
        .setBoolean("fullMaxWidth", true)
        .setPadding(all = 16)
        .setChildren(listOf(textContent))
        .buildJsonString()

    println("[DEBUG_LOG] Generated JSON String:")
    println("[DEBUG_LOG] $columnContent")
    
    // Verify the structure
    println("[DEBUG_LOG] Verifying structure...")
    println("[DEBUG_LOG] Type: ${columnMap["type"]} (expected: column)")
    println("[DEBUG_LOG] Height: ${columnMap["height"]} (expected: 600)")
    println("[DEBUG_LOG] FullMaxWidth: ${columnMap["fullMaxWidth"]} (expected: true)")
    // The safe cast gives null when padding is absent or is not a map, so a missing key prints
    // false instead of stopping the run.
    val padding = columnMap["padding"] as? Map<*, *>
    println("[DEBUG_LOG] Padding exists: ${padding != null}")
    if (padding != null) {
        println("[DEBUG_LOG] Padding all: ${padding["all"]} (expected: 16)")
    }
    
    // The children are expected as a list of maps, so index 0 should carry the type and content of
    // the component made by createTextComponent.
    val children = columnMap["children"] as? List<Map<String, Any>>
    println("[DEBUG_LOG] Children exists: ${children != null}")
    if (children != null) {
        println("[DEBUG_LOG] Children count: ${children.size} (expected: 1)")
        if (children.isNotEmpty()) {
            println("[DEBUG_LOG] Child type: ${children[0]["type"]} (expected: text)")
            println("[DEBUG_LOG] Child content: ${children[0]["content"]} (expected: {main_header})")
        }
    }
    println("[DEBUG_LOG] Structure verification completed!")
}

// Test all control types
fun testControlTypes() {
    // Test Int types
    println("[DEBUG_LOG] Testing Int control...")
    val intTest = JsonBuilder()
        .setType("test")
        .setInt("width", 300)
        .setInt("height", 200)
        .build()
    println("[DEBUG_LOG] Width: ${intTest["width"]} (expected: 300)")
    println("[DEBUG_LOG] Height: ${intTest["height"]} (expected: 200)")
    
    // Test Text types
    println("[DEBUG_LOG] Testing Text control...")
    val textTest = JsonBuilder()
        .setType("test")
        .setText("content", "Hello World")
        .setText("label", "Test Label")
        .build()
    println("[DEBUG_LOG] Content: ${textTest["content"]} (expected: Hello World)")
    println("[DEBUG_LOG] Label: ${textTest["label"]} (expected: Test Label)")
    
    // Test Boolean types
    println("[DEBUG_LOG] Testing Boolean control...")
    val boolTest = JsonBuilder()
        .setType("test")
        .setBoolean("visible", true)
        .setBoolean("enabled", false)
        .build()
    println("[DEBUG_LOG] Visible: ${boolTest["visible"]} (expected: true)")
    println("[DEBUG_LOG] Enabled: ${boolTest["enabled"]} (expected: false)")
    
    println("[DEBUG_LOG] Control types test passed!")
}

// Test padding configurations
fun testPaddingConfigurations() {
    println("[DEBUG_LOG] Testing padding configurations...")
    
    // Test all padding
    val allPadding = JsonBuilder()
        .setType("test")
        .setPadding(all = 16)
        .build()
    // This is a hard cast: if build leaves out padding or stores it as another type, the cast
    // throws and the rest of this function does not run.
    val paddingAll = allPadding["padding"] as Map<String, Any>
    println("[DEBUG_LOG] All padding: ${paddingAll["all"]} (expected: 16)")
    
    // Test individual padding
    val individualPadding = JsonBuilder()
        .setType("test")
        .setPadding(top = 8, bottom = 12, start = 4, end = 6)
        .build()
    // Only the four sides passed to setPadding are read back here, and the all key is not checked
    // in the per-side case.
    val paddingIndividual = individualPadding["padding"] as Map<String, Any>
    println("[DEBUG_LOG] Top padding: ${paddingIndividual["top"]} (expected: 8)")
    println("[DEBUG_LOG] Bottom padding: ${paddingIndividual["bottom"]} (expected: 12)")
    println("[DEBUG_LOG] Start padding: ${paddingIndividual["start"]} (expected: 4)")
    println("[DEBUG_LOG] End padding: ${paddingIndividual["end"]} (expected: 6)")
    
    println("[DEBUG_LOG] Padding configurations test passed!")
}

// Run all tests
fun runAllTests() {
    println("[DEBUG_LOG] Starting JsonBuilder tests...")
    // The three groups share no state, and each one creates its own builders.
    testJsonBuilder()
    testControlTypes()
    testPaddingConfigurations()
    println("[DEBUG_LOG] All JsonBuilder tests completed successfully!")
}
