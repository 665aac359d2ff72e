/*
 * Serves configuration values from a map that the supplied function rebuilds on every call, so
 * every lookup sees the latest values. getValue parses the stored string into the type of the
 * default it is given.
 */
package com.telriro.premiumhelper.configuration

/**
 * A configuration source that holds its values as strings, read through values on each call.
 */
internal class MapConfigRepository(private val name: String, private val values: () -> Map<String, String>) : ConfigRepository {

    override fun name() = name

    override fun asMap() = values()

    override fun contains(key: String) = key in values()

    /**
     * Converts the stored string to the default's type; a key not held gives the default.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> ConfigRepository.getValue(key: String, default: T): T {
        val value = values()[key] ?: return default
        return when (default) {
            is Boolean -> value.toBoolean()
            is Long -> value.toLong()
            is Double -> value.toDouble()
            else -> value
        } as T
    }
}
