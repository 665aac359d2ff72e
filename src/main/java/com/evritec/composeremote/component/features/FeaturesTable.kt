package com.evritec.composeremote.component.features

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import com.evritec.composeremote.component.DynamicComponent
import com.evritec.composeremote.component.map
import com.evritec.composeremote.utils.LayoutVariables
import kotlinx.coroutines.channels.Channel
import tech.annexflow.constraintlayout.compose.CompositionSource
import tech.annexflow.constraintlayout.compose.ConstrainScope
import tech.annexflow.constraintlayout.compose.ConstrainedLayoutReference
import tech.annexflow.constraintlayout.compose.RawConstraintSet

/**
 * A table of "features" ({name, isPro, iconUrl}): each row shows the "featureCell" node (its "{name}",
 * "{iconUrl}" and "{isPro}" filled from the feature), then the "defaultCell" node under the "leading"
 * header and, under the "trailing" header, "proCell" for pro features or "defaultCell". "spacerWidth"
 * separates the headers; "padStart" is the first row's top margin and "padEnd" the others'.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun FeaturesTable(componentMap: Map<String, Any?>, modifier: Modifier = Modifier) {
    val variables = componentMap["variables"] as? Map<String, Any?> ?: emptyMap()
    val features = FeatureList((componentMap["features"] as? List<Map<String, Any?>> ?: emptyList()).map {
        Feature(name = it["name"] as? String ?: "", isPro = it["isPro"] == true, iconUrl = it["iconUrl"] as? String ?: "")
    })
    fun node(key: String) = componentMap[key] as? Map<String, Any?> ?: emptyMap()
    fun dp(key: String, default: Int): Dp = ((componentMap[key] as? Number)?.toInt() ?: default).dp
    fun cell(key: String): @Composable BoxScope.() -> Unit = { DynamicComponent(node(key)) }

    // The state FeaturesTableContent keeps for a ConstraintLayout that animates changes; androidx's layout
    // below places it without animation, so the recorded sets are not read.
    val layoutPass = remember { mutableStateOf(Unit, neverEqualPolicy()) }
    val compositionSource = remember { Ref<CompositionSource>().apply { value = CompositionSource.Unknown } }
    val layoutChannel = remember { Channel<RawConstraintSet>(Channel.CONFLATED) }
    val firstSet = remember { mutableStateOf<RawConstraintSet?>(null) }
    val secondSet = remember { mutableStateOf<RawConstraintSet?>(null) }

    ConstraintLayout(modifier.map(componentMap)) {
        FeaturesTableContent(
            layoutPass, compositionSource, this, layoutChannel, firstSet, secondSet,
            leadingContent = cell("leading"),
            spacerWidth = dp("spacerWidth", 8),
            trailingContent = cell("trailing"),
            features = features,
            padStart = dp("padStart", 16),
            padEnd = dp("padEnd", 8),
            defaultCellContent = cell("defaultCell"),
            proCellContent = cell("proCell"),
            featureCellContent = { param ->
                LayoutVariables.setVariables(variables + param.map) { DynamicComponent(node("featureCell")) }
            },
        ).Content()
    }
}

internal fun featureRowConstraint(
    leadingRef: ConstrainedLayoutReference,
    refs: List<ConstrainedLayoutReference>,
    index: Int,
    padStart: Dp,
    padEnd: Dp,
): (ConstrainScope) -> Unit = RowLinkConstraint(leadingRef, refs, index, padStart, padEnd)

internal fun featureIconConstraint(leadingRef: ConstrainedLayoutReference, trailingRef: ConstrainedLayoutReference): (ConstrainScope) -> Unit =
    ReferenceFillConstraint(leadingRef, trailingRef)

internal fun featureProConstraint(leadingRef: ConstrainedLayoutReference, trailingRef: ConstrainedLayoutReference): (ConstrainScope) -> Unit =
    ReferenceFillConstraintCopy(leadingRef, trailingRef)
