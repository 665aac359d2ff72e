/*
 * Derives the layout JSON URLs from the configured paywall base URL and the device language.
 * getUrls returns a localized URL with an English fallback, and extractLayoutId reads the path
 * segment before the file name.
 */
package com.telriro.premiumhelper.serverdriven.loading

import android.content.Context
import com.telriro.premiumhelper.BuildConfig
import com.telriro.premiumhelper.configuration.Configuration
import java.util.Locale

class ServerDrivenUrlProvider(
    private val configuration: Configuration
) {

    /**
     * Uses the first locale from the resources' configuration, or the JVM default locale if that
     * is null.
     */
    private fun languageCode(context: Context): String =
        context.resources.configuration.locales.get(0)?.language ?: Locale.getDefault().language

    data class Result(val localizedUrl: String, val fallbackUrl: String)

    fun getUrls(context: Context): Result {
        /**
         * If the configuration lookup throws, the base becomes empty and the fallback is just
         * "/en.json".
         */
        val baseUrl = runCatching {
            configuration.get(BuildConfig.PH_PAYWALL)
        }.getOrDefault("")
        val en = "$baseUrl/en.json"
        /**
         * For base "a/b" and language "de", this gives "a/b/de.json", with "a/b/en.json" as the
         * fallback.
         */
        val localized = en.replace("/en.json", "/${languageCode(context)}.json")
        return Result(localized, en)
    }

    companion object {
        /**
         * For "a/b/de.json", the path is "a/b" and the id is "b".
         */
        internal fun extractLayoutId(url: String): String {
            val path = url.substringBeforeLast('/')
            val layoutId = path.substringAfterLast('/')
            return layoutId
        }
    }
}
