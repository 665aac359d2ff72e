// Stand-in for tech.annexflow constraintlayout-compose (not served): its DSL is androidx constraintlayout-compose's;
// the pieces that library keeps internal for its inline ConstraintLayout are held or reached here.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.annexflow.constraintlayout.compose

import androidx.constraintlayout.core.parser.CLObject

typealias ConstraintLayoutScope = androidx.constraintlayout.compose.ConstraintLayoutScope
typealias ConstrainScope = androidx.constraintlayout.compose.ConstrainScope
typealias ConstrainedLayoutReference = androidx.constraintlayout.compose.ConstrainedLayoutReference
typealias Dimension = androidx.constraintlayout.compose.Dimension

// Where a ConstraintLayout's content was last composed from.
enum class CompositionSource { Unknown, Content }

// The constraints the DSL wrote, as their JSON object.
class RawConstraintSet(val clObject: CLObject)

val ConstraintLayoutScope.containerObject: CLObject
    get() = (this as androidx.constraintlayout.compose.ConstraintLayoutBaseScope).containerObject
