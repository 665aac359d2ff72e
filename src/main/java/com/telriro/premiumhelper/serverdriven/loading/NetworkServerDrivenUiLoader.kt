/*
 * Loads a server-driven layout as JSON over OkHttp, trying a primary URL and then a fallback URL,
 * and decodes it into a LayoutWithVariables. loadJson runs on the injected dispatcher, times
 * loadWithFallback, decodes the text and reports success or failure to analytics. Each fetch first
 * reads the cachedOnly flag, which picks either a blocking cache-only request or an async network
 * request that may use a day-stale cached copy. Failures become a null result; coroutine
 * cancellation is rethrown.
 */
package com.telriro.premiumhelper.serverdriven.loading

import com.evritec.composeremote.component.LayoutWithVariables
import com.telriro.premiumhelper.Analytics
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber

internal class NetworkServerDrivenUiLoader(
    private val okHttpClient: OkHttpClient,
    private val dispatcher: CoroutineDispatcher,
    private val json: Json,
    private val analytics: Analytics,
    private val params: Params
) : ServerDrivenUiLoader {

    /**
     * cachedOnly is a suspend lambda that is invoked again on every load, so the primary and
     * fallback attempts can differ in mode.
     */
    class Params(
        val url: String,
        val fallbackUrl: String,
        val cachedOnly: suspend () -> Boolean,
    )

    /**
     * usedUrl and isFallback record which attempt succeeded, for the analytics event.
     */
    private data class LoadResult(val jsonString: String, val usedUrl: String, val isFallback: Boolean)

    private fun extractLanguageCode(url: String): String {
        return try {
            url.substringAfterLast('/')
                .substringBefore('.')
        } catch (e: Exception) {
            "en"
        }
    }

    private suspend fun load(url: String): String {
        val cachedOnly = params.cachedOnly.invoke()
        return if (cachedOnly) loadFromCacheOnly(url) else loadFromUrl(url)
    }

    /**
     * FORCE_CACHE never goes to the network; when there is no cache entry, OkHttp answers with an
     * unsuccessful response, which is turned into an IOException here.
     */
    private fun loadFromCacheOnly(url: String): String {
        val request = Request.Builder()
            .url(url)
            .cacheControl(CacheControl.FORCE_CACHE)
            .build()

        val response = okHttpClient.newCall(request).execute()
        return if (response.isSuccessful) {
            response.body?.string()
                ?: throw IOException("Empty response body from cache for URL: $url")
        } else {
            throw IOException("No cached response available for URL: $url")
        }
    }

    /**
     * Bridges OkHttp's enqueue callback into a suspend call, so the request thread is not blocked.
     */
    private suspend fun loadFromUrl(url: String): String = suspendCancellableCoroutine { cont ->
        val request = Request.Builder()
            .url(url)
            .cacheControl(
                CacheControl.Builder()
                    .maxStale(1, TimeUnit.DAYS)
                    .build()
            )
            .build()

        okHttpClient.newCall(request).apply {
            // Registered before enqueue so that cancelling the coroutine also cancels the HTTP
            // call.
            cont.invokeOnCancellation { cancel() }
        }.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (response.isSuccessful) {
                        // A missing body resumes with an empty string, which then fails decoding
                        // in loadJson and yields null.
                        cont.resume(response.body?.string() ?: "")
                    } else {
                        // Non-2xx codes are raised as IOException so that loadWithFallback treats
                        // them like network errors.
                        cont.resumeWithException(IOException("HTTP ${response.code}"))
                    }
                }
            }
        })
    }

    // Only I/O failures of the primary URL switch to the fallback URL.
    private suspend fun loadWithFallback(url: String, fallbackUrl: String): LoadResult =
        try {
            LoadResult(load(url), url, isFallback = false)
        } catch (error: IOException) {
            Timber.w(error, "Failed to load from primary URL: $url")
            try {
                Timber.i("Trying fallback URL: $fallbackUrl")
                LoadResult(load(fallbackUrl), fallbackUrl, isFallback = true)
            } catch (fallbackError: IOException) {
                Timber.e(fallbackError, "Failed to load from fallback URL: $fallbackUrl")
                // Rethrown so that loadJson reports the fallback's error and returns null.
                throw fallbackError
            }
        }

    /**
     * Returns null, not an exception, on any non-cancellation failure, including decoding errors.
     */
    override suspend fun loadJson(): LayoutWithVariables? = withContext(dispatcher) {
        try {
            val (result, time) = measureTimedValue {
                loadWithFallback(params.url, params.fallbackUrl)
            }
            val layout =
                json.decodeFromString<LayoutWithVariables>(result.jsonString)
            // The layout id always comes from the primary URL, even when the fallback was used.
            analytics.onPremiumJsonLoaded(
                extractLanguageCode(result.usedUrl),
                time.toString(),
                ServerDrivenUrlProvider.extractLayoutId(params.url),
                result.isFallback
            )
            layout
        } catch (error: Exception) {
            // Cancellation must propagate, or structured concurrency would be swallowed and
            // reported as a load failure.
            if (error is CancellationException) {
                throw error
            }

            analytics.loadPremiumJsonFailed(error)

            null
        }
    }
}
