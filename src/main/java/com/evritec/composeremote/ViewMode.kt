/*
 * Display modes, selected from an optional string setting.
 */
package com.evritec.composeremote

sealed class ViewMode {
    data object JsonPreview : ViewMode()
    object CataloguePreview : ViewMode()

    companion object {
        /**
         * Maps "json" and "catalogue"; null or any other string gives JsonPreview.
         */
        fun fromString(value: String?): ViewMode {
            return when(value) {
                "json" -> JsonPreview
                "catalogue" -> CataloguePreview
                else -> JsonPreview
            }
        }
    }
}
