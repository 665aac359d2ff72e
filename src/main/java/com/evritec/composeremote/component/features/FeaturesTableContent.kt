/*
 * Builds a feature comparison table inside a ConstraintLayout scope. A header row holds leading
 * content, a fixed-width spacer and trailing content. Below it comes one row per feature, built
 * from the feature's name, icon URL and pro flag, plus two indicator boxes. The rows are chained
 * through a list of references, so each row is constrained against the one before it. After
 * composition the constraint set is stored in two state holders on the first pass and sent through
 * a channel on later passes.
 */
package com.evritec.composeremote.component.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.channels.Channel
import tech.annexflow.constraintlayout.compose.CompositionSource
import tech.annexflow.constraintlayout.compose.ConstraintLayoutScope
import tech.annexflow.constraintlayout.compose.RawConstraintSet
import tech.annexflow.constraintlayout.compose.containerObject

class FeaturesTableContent(
    private val layoutPass: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val layoutChannel: Channel<RawConstraintSet>,
    private val firstSet: MutableState<RawConstraintSet?>,
    private val secondSet: MutableState<RawConstraintSet?>,
    private val leadingContent: @Composable BoxScope.() -> Unit,
    private val spacerWidth: Dp,
    private val trailingContent: @Composable BoxScope.() -> Unit,
    private val features: FeatureList,
    private val padStart: Dp,
    private val padEnd: Dp,
    private val defaultCellContent: @Composable BoxScope.() -> Unit,
    private val proCellContent: @Composable BoxScope.() -> Unit,
    private val featureCellContent: @Composable RowScope.(FeatureParam) -> Unit
) {
    @Composable
    fun Content() {
        layoutPass.value = Unit
        // Only an Unknown source is replaced, so a source that is already recorded is kept.
        if (compositionSource.value == CompositionSource.Unknown) compositionSource.value =
            CompositionSource.Content
        // Clears references from the previous composition so the createRefs and createRef calls
        // below start over on each recomposition.
        scope.reset()

        val (
            leadingRef,
            trailingRef,
            spacerRef,
        ) = scope.createRefs()

        // Leading content sits left of the spacer and shares the trailing box's top, so the header
        // reads leading, spacer, trailing from left to right, anchored at trailing.
        val leadingModifier = with(scope) { Modifier.constrainAs(leadingRef) {
            end.linkTo(spacerRef.start)
            top.linkTo(trailingRef.top)
        } }

        Box(leadingModifier) {
            leadingContent()
        }

        val spacerModifier = with(scope) { Modifier.width(spacerWidth).constrainAs(spacerRef) {
            end.linkTo(trailingRef.start)
        } }

        Spacer(spacerModifier)

        // Trailing is the only header element tied to the parent, at its top end; the other two
        // hang off it.
        val trailingModifier = with(scope) { Modifier.constrainAs(trailingRef) {
            end.linkTo(parent.end)
            top.linkTo(parent.top)
        } }

        Box(modifier = trailingModifier) {
            trailingContent()
        }

        // These are placeholder references: refs[0] becomes leadingRef and each refs[i+1] becomes
        // row i's ref, so by the time row i is constrained, refs[i] names the element above it.
        // For three features, refs ends as [leading, row0, row1]. An empty list creates no rows.
        val refs = MutableList(features.features.size) { scope.createRef() }
        features.features.forEachIndexed { index, feature ->
            val featureRef = scope.createRef()
            if (index == 0)
                refs[index] = leadingRef

            if (index != features.features.lastIndex)
                refs[index + 1] = featureRef

            val featureRowModifier = with(scope) { Modifier.constrainAs(
                ref = featureRef,
                constrainBlock = featureRowConstraint(
                    leadingRef = leadingRef,
                    refs = refs,
                    index = index,
                    padStart = padStart,
                    padEnd = padEnd,
                )
            ) }
            Row(
                modifier = featureRowModifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // This is the same element as feature. Its values reach featureCellContent as
                // strings, with isPro given as "true" or "false".
                val featureCellRaw = features.features[index]
                val cell = mapOf(
                    "name" to featureCellRaw.name,
                    "iconUrl" to featureCellRaw.iconUrl,
                    "isPro" to featureCellRaw.isPro.toString()
                )
                featureCellContent(FeatureParam(cell))
            }

            // The first indicator is constrained between leadingRef and this row and always shows
            // defaultCellContent.
            val confirmRef = scope.createRef()
            val confirmModifier = with(scope) { Modifier.constrainAs(
                ref = confirmRef,
                constrainBlock = featureIconConstraint(
                    leadingRef = leadingRef,
                    trailingRef = featureRef
                )
            ) }

            Box(confirmModifier) {
                defaultCellContent()
            }

            // The second indicator is constrained between trailingRef and this row and shows
            // proCellContent only for pro features.
            val proRef = scope.createRef()
            val proModifier = with(scope) { Modifier.constrainAs(
                ref = proRef,
                constrainBlock = featureProConstraint(
                    leadingRef = trailingRef,
                    trailingRef = featureRef
                )
            ) }

            val cellContent: @Composable BoxScope.() -> Unit = if (feature.isPro) {
                proCellContent
            } else {
                defaultCellContent
            }
            Box(proModifier) {
                cellContent()
            }
        }

        // The first pass stores the constraint set; later passes push it through the channel.
        SideEffect {
            val set = RawConstraintSet(this.scope.containerObject.clone())
            // Both sets are null before the first pass, and afterwards both hold the same set.
            // Later sets go through trySend, which does not suspend, and its failure result is
            // ignored.
            if (this.firstSet.value == null || this.secondSet.value == null) {
                this.firstSet.value = set
                this.secondSet.value = this.firstSet.value
            } else {
                this.layoutChannel.trySend(set)
            }
        }
        return
    }
}
