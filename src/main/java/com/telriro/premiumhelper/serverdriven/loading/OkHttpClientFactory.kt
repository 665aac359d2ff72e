/*
 * Builds OkHttpClient instances with a disk cache under the app's cache directory, fixed connect,
 * read and write timeouts, and a caller-supplied list of application interceptors. The
 * one-argument overload adds a header-level logging interceptor and passes it to the full
 * overload, whose other parameters fall back to the companion constants. No state is kept, so each
 * call creates a new client and a new Cache.
 */
package com.telriro.premiumhelper.serverdriven.loading

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

internal class OkHttpClientFactory {

    companion object {
        /**
         * 50 * 1024 * 1024 = 52,428,800 bytes; the L suffix makes the product a Long, which
         * Cache's maxSize needs.
         */
        private const val DEFAULT_CACHE_SIZE = 50 * 1024 * 1024L // 50MB
        private const val DEFAULT_CACHE_DIR_NAME = "sdu_cache"
        private const val TIMEOUT_SECONDS = 30L

        /**
         * Creates a default OkHttpClient with a headers logging interceptor
         */
        fun createDefaultOkHttpClient(context: Context): OkHttpClient {
            return createDefaultOkHttpClient(context, buildList {
                add(createDefaultLoggingInterceptor())
            })
        }

        /**
         * Creates a default OkHttpClient with default configuration for Server-Driven UI
         */
        fun createDefaultOkHttpClient(
            context: Context,
            interceptors: List<Interceptor>,
            cacheSize: Long = DEFAULT_CACHE_SIZE,
            cacheDirName: String = DEFAULT_CACHE_DIR_NAME,
            connectTimeoutSeconds: Long = TIMEOUT_SECONDS,
            readTimeoutSeconds: Long = TIMEOUT_SECONDS,
            writeTimeoutSeconds: Long = TIMEOUT_SECONDS
        ): OkHttpClient {
            // The cache lives in a subdirectory of context.cacheDir, so the system may clear it
            // when storage runs low.
            val cache = Cache(
                directory = File(context.cacheDir, cacheDirName),
                maxSize = cacheSize
            )

            return OkHttpClient.Builder()
                .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)
                .cache(cache)
                .apply {
                    // OkHttp runs application interceptors in the order they were added, so the
                    // first one in the list sees each request first.
                    interceptors.forEach { interceptor ->
                        addInterceptor(interceptor)
                    }
                }
                .build()
        }

        /**
         * HEADERS logs the request and response lines with their headers, but never the bodies.
         */
        private fun createDefaultLoggingInterceptor(
            level: HttpLoggingInterceptor.Level = HttpLoggingInterceptor.Level.HEADERS
        ) =
            HttpLoggingInterceptor().apply {
                this.level = level
            }
    }
}
