/*
 * Collects a component description as a map of properties through chained setters, each returning
 * the same builder, then hands it out either as a map or as an indented JSON string. Setters
 * overwrite their key, so the last call for a key wins. Children go under "children" as a list of
 * maps, and modifier and padding go in as nested maps. Both outputs read the same map, so they can
 * be taken at any point and taken again after further changes.
 */
package com.evritec.composeremote.catalogue.controls

import kotlinx.serialization.json.JsonPrimitive

class JsonBuilder {
    /**
     * mutableMapOf keeps insertion order, and that order becomes the key order in buildJsonString.
     */
    private val properties = mutableMapOf<String, Any>()
    
    /**
     * Add children to the component
     */
    fun setChildren(children: List<Map<String, Any>>): JsonBuilder {
        // Replaces any children that were added before.
        properties["children"] = children
        return this
    }
    
    /**
     * Add a single child to the component
     */
    fun addChild(child: Map<String, Any>): JsonBuilder {
        // Copies the stored list, which setChildren may have been given read-only, so repeated
        // calls append; the first call starts a new list.
        val children = (properties["children"] as? List<Map<String, Any>>)?.toMutableList() ?: mutableListOf()
        children.add(child)
        properties["children"] = children
        return this
    }
    
    /**
     * Build the final map
     */
    fun build(): Map<String, Any> = properties.toMap()
    
    /**
     * Build a formatted JSON string with custom indentation
     */
    fun buildJsonString(indent: Int = 2): String {
        return formatJson(properties, indent, 0)
    }
    
    fun setType(type: String): JsonBuilder {
        properties["type"] = type
        return this
    }
    
    fun setInt(key: String, value: Int): JsonBuilder {
        properties[key] = value
        return this
    }
    
    fun setBoolean(key: String, value: Boolean): JsonBuilder {
        properties[key] = value
        return this
    }
    
    fun setModifier(
        width: Int? = null,
        height: Int? = null,
        fillMaxWidth: Boolean? = null,
        fillMaxHeight: Boolean? = null,
        fillMaxSize: Boolean? = null
    ): JsonBuilder {
        val modifierMap = mutableMapOf<String, Any>()
        width?.let { modifierMap["width"] = it }
        height?.let { modifierMap["height"] = it }
        fillMaxWidth?.let { modifierMap["fillMaxWidth"] = it }
        fillMaxHeight?.let { modifierMap["fillMaxHeight"] = it }
        fillMaxSize?.let { modifierMap["fillMaxSize"] = it }
        
        // The map is only written when at least one argument is given, and a later call replaces
        // the whole modifier map instead of merging it, so setModifier(width = 10) followed by
        // setModifier(height = 5) leaves only height.
        if (modifierMap.isNotEmpty()) {
            properties["modifier"] = modifierMap
        }
        return this
    }
    
    fun setPadding(
        all: Int? = null,
        top: Int? = null,
        bottom: Int? = null,
        start: Int? = null,
        end: Int? = null
    ): JsonBuilder {
        val paddingMap = mutableMapOf<String, Any>()
        all?.let { paddingMap["all"] = it }
        top?.let { paddingMap["top"] = it }
        bottom?.let { paddingMap["bottom"] = it }
        start?.let { paddingMap["start"] = it }
        end?.let { paddingMap["end"] = it }
        
        // As with modifier, a call with all arguments null leaves any earlier padding in place.
        if (paddingMap.isNotEmpty()) {
            properties["padding"] = paddingMap
        }
        return this
    }
    
    fun setText(key: String, value: String): JsonBuilder {
        properties[key] = value
        return this
    }

    /**
     * Each level of nesting adds indent to currentIndent. With indent 2, a {type=text} map inside
     * a list prints its key at 4 spaces and its closing brace at 2.
     */
    private fun formatJson(obj: Any?, indent: Int, currentIndent: Int): String {
        val spaces = " ".repeat(currentIndent)
        val nextSpaces = " ".repeat(currentIndent + indent)
        
        return when (obj) {
            is Map<*, *> -> {
                if (obj.isEmpty()) return "{}"
                "{\n" + obj.entries.joinToString(",\n") { (key, value) ->
                    "$nextSpaces\"$key\": ${formatJson(value ?: "null", indent, currentIndent + indent)}"
                } + "\n$spaces}"
            }
            is List<*> -> {
                if (obj.isEmpty()) return "[]"
                "[\n" + obj.joinToString(",\n") { item ->
                    "$nextSpaces${formatJson(item ?: "null", indent, currentIndent + indent)}"
                } + "\n$spaces]"
            }
            is String -> JsonPrimitive(obj).toString()
            is Number -> obj.toString()
            is Boolean -> obj.toString()
            else -> "\"$obj\""
        }
    }
}
