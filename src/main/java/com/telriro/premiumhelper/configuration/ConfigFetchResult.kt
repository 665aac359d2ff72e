package com.telriro.premiumhelper.configuration

/**
 * Contains info about result of configuration fetch
 *
 * @param success indicates if fetch was successful
 * @param cached indicates whether data is cached or fetched
 * @param lastFetchedAtMillis time on fetch of configuration's data
 */
sealed class ConfigFetchResult(
    val success: Boolean,
    val cached: Boolean,
    val lastFetchedAtMillis: Long
) {

    data class Cached(
        val lastSuccessAtMillis: Long
    ) : ConfigFetchResult(
        success = true,
        cached = true,
        lastFetchedAtMillis = lastSuccessAtMillis
    )

    data class Fetched(
        val fetchedAtMillis: Long
    ) : ConfigFetchResult(
        success = true,
        cached = false,
        lastFetchedAtMillis = fetchedAtMillis
    )

    /**
     * Disabled always has timestamp 0 and is neither successful nor cached.
     */
    data object Disabled : ConfigFetchResult(
        success = false,
        cached = false,
        lastFetchedAtMillis = 0L
    )

    /**
     * A failure reports cached only when an earlier success exists: lastSuccessAtMillis 0 gives
     * cached false, any positive value gives true.
     */
    data class Failed(
        val reason: String?,
        val lastSuccessAtMillis: Long
    ) : ConfigFetchResult(
        success = false,
        cached = lastSuccessAtMillis > 0L,
        lastFetchedAtMillis = lastSuccessAtMillis
    )
}
