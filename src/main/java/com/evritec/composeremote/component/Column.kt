/*
 * Renders a Compose column described by a map of attributes. Three entries (children,
 * verticalArrangement, horizontalAlignment) each go through the same steps: read with a default,
 * looked up in the map's "variables" entry when written as "{path}", then passed through
 * withVariables. The arrangement and alignment names are then matched to Compose constants. The
 * modifier is built from the same map plus two remembered scroll states, and each child map is
 * handed to DynamicComponent.
 */
package com.evritec.composeremote.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column as ComposeColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.evritec.composeremote.utils.getVariable

@Composable
fun Column(
  componentMap: Map<String, Any?>,
  modifier: Modifier = Modifier
) {
  // A missing key gives an empty list, but a key present with a null value keeps null. The later
  // `as?` cast turns that null into an empty list as well.
  val childrenRaw = runCatching { componentMap["children"] }.also { result ->
    result.exceptionOrNull()?.let { exception ->
      println("Error: ${exception.message} - children")
    }
  }.let { result ->
    val value = result.getOrNull()
    if (value == null && !componentMap.containsKey("children")) {
      emptyList<Any>()
    } else {
      value
    }
  }

  // Resolve variables early if children is a String variable expression
  val childrenEarly = if (childrenRaw is String && childrenRaw.startsWith("{") && childrenRaw.endsWith("}")) {
    // Strips the braces, so "{items}" becomes the lookup path "items".
    val variablePath = childrenRaw.substring(1, childrenRaw.length - 1)
    // Paths containing '#' go through resolveNestedVariable, other paths through getVariable. Both
    // fall back to an empty map when "variables" is not a map.
    if (variablePath.contains('#')) {
      @Suppress("UNCHECKED_CAST")
      resolveNestedVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), variablePath)
    } else {
      getVariable(componentMap["variables"] as? Map<*, *> ?: emptyMap<String, Any?>(), variablePath)
    }
  } else {
    childrenRaw
  }.let { it as? List<Any> } ?: emptyList()

  // Process dynamic variables in children at Column level
  val isGradient = "children".startsWith("gradient")
  // The literal "children" never starts with "gradient", so this flag is always false. The cast
  // uses a plain `as`, so a non-list result from withVariables throws here instead of falling
  // back.
  @Suppress("UNCHECKED_CAST")
  val children: List<Map<String, Any>> = withVariables(childrenEarly, componentMap, isGradient)
    .let { it as List<Map<String, Any>> }


  val verticalArrangementRaw = runCatching { componentMap["verticalArrangement"] }.also { result ->
    result.exceptionOrNull()?.let { exception ->
      println("Error: ${exception.message} - verticalArrangement")
    }
  }.let { result ->
    val value = result.getOrNull()
    // An absent key defaults to "Top". A present key whose lookup or cast yields no String also
    // ends as "Top" through the `?:` after the early resolution.
    if (value == null && !componentMap.containsKey("verticalArrangement")) {
      "Top"
    } else {
      value
    }
  }

  // Resolve variables early if verticalArrangement is a String variable expression
  val verticalArrangementEarly = if (verticalArrangementRaw is String && verticalArrangementRaw.startsWith("{") && verticalArrangementRaw.endsWith("}")) {
    val variablePath = verticalArrangementRaw.substring(1, verticalArrangementRaw.length - 1)
    // For example "{layout#dir}" is resolved by resolveNestedVariable, while "{dir}" is resolved
    // by getVariable.
    if (variablePath.contains('#')) {
      @Suppress("UNCHECKED_CAST")
      resolveNestedVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), variablePath)
    } else {
      getVariable(componentMap["variables"] as? Map<*, *> ?: emptyMap<String, Any?>(), variablePath)
    }
  } else {
    verticalArrangementRaw
  }.let { it as? String } ?: "Top"

  // Process dynamic variables in verticalArrangement
  val isVerticalArrangementGradient = "verticalArrangement".startsWith("gradient")
  // This is an unchecked `as String`, so a non-String returned by withVariables throws during
  // composition.
  @Suppress("UNCHECKED_CAST")
  val verticalArrangement = withVariables(verticalArrangementEarly, componentMap, isVerticalArrangementGradient)
    .let { it as String }

  val horizontalAlignmentRaw = runCatching { componentMap["horizontalAlignment"] }.also { result ->
    result.exceptionOrNull()?.let { exception ->
      println("Error: ${exception.message} - horizontalAlignment")
    }
  }.let { result ->
    val value = result.getOrNull()
    if (value == null && !componentMap.containsKey("horizontalAlignment")) {
      "Start"
    } else {
      value
    }
  }

  // Resolve variables early if horizontalAlignment is a String variable expression
  val horizontalAlignmentEarly = if (horizontalAlignmentRaw is String && horizontalAlignmentRaw.startsWith("{") && horizontalAlignmentRaw.endsWith("}")) {
    val variablePath = horizontalAlignmentRaw.substring(1, horizontalAlignmentRaw.length - 1)
    if (variablePath.contains('#')) {
      @Suppress("UNCHECKED_CAST")
      resolveNestedVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), variablePath)
    } else {
      getVariable(componentMap["variables"] as? Map<*, *> ?: emptyMap<String, Any?>(), variablePath)
    }
  } else {
    horizontalAlignmentRaw
  }.let { it as? String } ?: "Start"

  // Process dynamic variables in horizontalAlignment
  val isHorizontalAlignmentGradient = "horizontalAlignment".startsWith("gradient")
  @Suppress("UNCHECKED_CAST")
  val horizontalAlignment = withVariables(horizontalAlignmentEarly, componentMap, isHorizontalAlignmentGradient)
    .let { it as String }

  // Matching is exact and case-sensitive. "spaceBetween" or any unknown name falls through to
  // Arrangement.Top.
  val verticalArange = when(verticalArrangement) {
    "Top" -> Arrangement.Top
    "Bottom" -> Arrangement.Bottom
    "Center" -> Arrangement.Center
    "SpaceBetween" -> Arrangement.SpaceBetween
    "SpaceAround" -> Arrangement.SpaceAround
    "SpaceEvenly" -> Arrangement.SpaceEvenly
    else -> Arrangement.Top
  }

  // Only these three names are recognised. "Center" is not accepted here (it must be
  // "CenterHorizontally"), so it falls back to Alignment.Start.
  val aligmentHorizontal = when(horizontalAlignment) {
    "Start" -> Alignment.Start
    "CenterHorizontally" -> Alignment.CenterHorizontally
    "End" -> Alignment.End
    else -> Alignment.Start
  }

  // Remembered across recompositions, so the scroll position survives when the map's values
  // change.
  val scrollState = rememberScrollState()
  // A separate state is kept so horizontal scrolling does not share a position with vertical
  // scrolling.
  val scrollStateHorizontal = rememberScrollState()

  // The mapped attributes are applied first and the scroll modifiers are appended after them.
  // scrollMap receives the states through lambdas that return the remembered instances.
  val modifierMapped = modifier.map(componentMap).scrollMap(
    map = componentMap,
    verticalScrollState = { scrollState },
    horizontalScrollState = { scrollStateHorizontal }
  )

  // Imported under an alias so the Compose layout does not clash with this function's own name.
  ComposeColumn(
    modifier = modifierMapped,
    verticalArrangement = verticalArange,
    horizontalAlignment = aligmentHorizontal,
  ) {
    // Use DynamicComponent directly since variables are already processed
    CompositionLocalProvider(LocalContainerScope.provides(this)) {
      // Children render in list order inside the provider, so each can read this ColumnScope
      // through LocalContainerScope.
      children.forEach { child ->
        DynamicComponent(child)
      }
    }
  }
}
