/*
 * Top-level shortcuts that build text and column component maps through JsonBuilder, setting only
 * the arguments that were given.
 */
@file:JvmName("JsonBuilderKt")

package com.evritec.composeremote.catalogue.controls

// Helpers to create common UI components
fun createTextComponent(content: String): Map<String, Any> {
    return JsonBuilder()
        .setType("text")
        .setText("content", content)
        .build()
}

fun createColumnComponent(
    height: Int? = null,
    fullMaxWidth: Boolean? = null,
    paddingAll: Int? = null,
    children: List<Map<String, Any>> = emptyList()
): Map<String, Any> {
    val builder = JsonBuilder()
        .setType("column")
    
    height?.let { builder.setInt("height", it) }
    fullMaxWidth?.let { builder.setBoolean("fullMaxWidth", it) }
    paddingAll?.let { builder.setPadding(all = it) }
    
    // An empty list leaves out the "children" key entirely, so no empty array is written.
    if (children.isNotEmpty()) {
        builder.setChildren(children)
    }
    
    return builder.build()
}
