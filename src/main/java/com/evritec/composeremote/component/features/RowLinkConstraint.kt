/*
 * Constrains an element as a row in a vertical stack: it spans horizontally from the parent's
 * start to reference's start and sits below references[index].
 */
package com.evritec.composeremote.component.features

import androidx.compose.ui.unit.Dp
import tech.annexflow.constraintlayout.compose.ConstrainScope
import tech.annexflow.constraintlayout.compose.ConstrainedLayoutReference
import tech.annexflow.constraintlayout.compose.Dimension

internal class RowLinkConstraint(
    private val reference: ConstrainedLayoutReference,
    private val references: List<ConstrainedLayoutReference>,
    private val index: Int,
    private val firstMargin: Dp,
    private val otherMargin: Dp
) : (ConstrainScope) -> Unit {

    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.start.linkTo(constrainAs.parent.start)
        constrainAs.end.linkTo(reference.start)

        // The index picks both the anchor and the margin: index 0 uses firstMargin, any other
        // index uses otherMargin. For example, index 2 puts the top otherMargin below
        // references[2].bottom. An index outside references throws.
        constrainAs.top.linkTo(
            references[index].bottom,
            margin = if (index == 0) firstMargin else otherMargin
        )

        // fillToConstraints stretches the width to the span between the parent's start and
        // reference.start.
        constrainAs.width = Dimension.fillToConstraints
    }
}
