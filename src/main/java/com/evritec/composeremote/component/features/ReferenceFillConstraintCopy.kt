/*
 * Provides a constrain block that ties an element's left and right edges to reference and its top
 * and bottom edges to target.
 */
package com.evritec.composeremote.component.features

import tech.annexflow.constraintlayout.compose.ConstrainScope
import tech.annexflow.constraintlayout.compose.ConstrainedLayoutReference

internal class ReferenceFillConstraintCopy(
    private val reference: ConstrainedLayoutReference,
    private val target: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {

    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.start.linkTo(reference.start)
        constrainAs.end.linkTo(reference.end)

        // The vertical placement comes only from target, so moving target moves this element
        // vertically without changing its horizontal span.
        constrainAs.top.linkTo(target.top)
        constrainAs.bottom.linkTo(target.bottom)
    }
}
