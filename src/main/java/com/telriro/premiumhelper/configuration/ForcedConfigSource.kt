/*
 * Selects one of three fixed configuration sources from text, each tied to a string value.
 */
package com.telriro.premiumhelper.configuration

internal sealed class ForcedConfigSource(val value: String) {
    data object None : ForcedConfigSource("")

    data object TotoConfig : ForcedConfigSource("toto")

    data object FirebaseConfig : ForcedConfigSource("firebase")

    companion object {
        /**
         * Matching is exact and case-sensitive; empty or unrecognized text yields None.
         */
        fun fromString(value: String): ForcedConfigSource {
            return when (value) {
                TotoConfig.value -> TotoConfig
                FirebaseConfig.value -> FirebaseConfig
                else -> None
            }
        }
    }
}
