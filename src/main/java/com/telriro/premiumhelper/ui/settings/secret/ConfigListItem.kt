/*
 * Holds the two kinds of row the secret settings list shows, so one list can mix parameter keys
 * with their values.
 */
package com.telriro.premiumhelper.ui.settings.secret

/**
 * A row of the secret settings' configuration list: a parameter's key, or one of its values with
 * its weight (-1 for a cached value) and whether it is the one applied.
 */
internal sealed class ConfigListItem {
    data class Key(val name: String) : ConfigListItem()

    data class Value(val value: String, val weight: Int, val isApplied: Boolean) : ConfigListItem()
}
