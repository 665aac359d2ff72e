/*
 * Builds a constrain block that anchors an element's start and end to one reference and its top
 * and bottom to another, so the element sits between those anchors.
 */
package com.evritec.composeremote.component.features

import tech.annexflow.constraintlayout.compose.ConstrainScope
import tech.annexflow.constraintlayout.compose.ConstrainedLayoutReference

internal class ReferenceFillConstraint(
    private val reference: ConstrainedLayoutReference,
    private val target: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {

    /**
     * Horizontal and vertical links use different references, so one element can supply the column
     * and another the row.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.start.linkTo(reference.start)
        constrainAs.end.linkTo(reference.end)

        constrainAs.top.linkTo(target.top)
        constrainAs.bottom.linkTo(target.bottom)
    }
}
