/*
 * Creates network-backed server-driven UI loaders that share one lazily built OkHttpClient, unless
 * a caller passes its own client. networkLoader packs the URLs and the cachedOnly callback into
 * Params and hands the loader Dispatchers.IO and the shared json instance.
 */
package com.telriro.premiumhelper.serverdriven.loading

import android.content.Context
import com.evritec.composeremote.utils.json
import com.telriro.premiumhelper.Analytics
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient

internal class ServerDrivenUiLoaderFactory {

    companion object {
        /**
         * Volatile makes the write done inside synchronized visible to the unlocked first read in
         * getOkHttpClient.
         */
        @Volatile
        private var okHttpClient: OkHttpClient? = null

        fun networkLoader(
            context: Context,
            url: String,
            fallbackUrl: String,
            analytics: Analytics,
            cachedOnly: suspend () -> Boolean,
            okHttpClient: OkHttpClient = getOkHttpClient(context)
        ): ServerDrivenUiLoader {
            return NetworkServerDrivenUiLoader(
                okHttpClient = okHttpClient,
                dispatcher = Dispatchers.IO,
                json = json,
                analytics = analytics,
                params = NetworkServerDrivenUiLoader.Params(
                    url = url,
                    fallbackUrl = fallbackUrl,
                    cachedOnly = cachedOnly
                )
            )
        }

        fun getOkHttpClient(context: Context): OkHttpClient {
            // Double-checked locking: the fast path skips the lock, and the second check inside it
            // lets only one racing thread build the client. Only the first caller's context is
            // used.
            return okHttpClient ?: synchronized(this) {
                okHttpClient ?: OkHttpClientFactory.createDefaultOkHttpClient(context).also {
                    okHttpClient = it
                }
            }
        }
    }
}
