package com.telriro.premiumhelper.configuration

/**
 * Represents a configuration entry in Premium Helper config
 *
 * @param key is a "key" which refers to the config value
 * @param default is a default value, registered in the default configuration map
 */
data class ConfigurationEntry<T>(
    val key: String,
    val default: T
) {
    /**
     * Each construction overwrites the map value for key with the default's text, as declared.
     */
    init {
        Configuration.Params.DEFAULT_CONFIGURATION_MAP[key] = default.toString()
    }
}
