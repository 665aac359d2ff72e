/*
 * Loads a server-driven layout within a time limit, publishes it through a StateFlow, then caches
 * its images and reports how long caching took to analytics. The state stays null until a load
 * succeeds. A failed load other than cancellation is logged and leaves the state unchanged.
 */
package com.telriro.premiumhelper.serverdriven

import android.content.Context
import com.evritec.composeremote.component.LayoutWithVariables
import com.telriro.premiumhelper.Analytics
import com.telriro.premiumhelper.configuration.Configuration
import com.telriro.premiumhelper.serverdriven.loading.ImageCacher
import com.telriro.premiumhelper.serverdriven.loading.ServerDrivenUiLoaderFactory
import com.telriro.premiumhelper.serverdriven.loading.ServerDrivenUrlProvider
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeout
import timber.log.Timber

class ServerDrivenLayoutManager(
    private val configuration: Configuration,
    private val analytics: Analytics,
    private val cachedOnlyProvider: suspend (Context) -> Boolean
) {
    /**
     * Null means no layout has loaded yet; readers treat non-null as ready to display.
     */
    private val _layoutState = MutableStateFlow<LayoutWithVariables?>(null)

    val layoutState: StateFlow<LayoutWithVariables?> = _layoutState.asStateFlow()

    /**
     * The timeout is in milliseconds, as withTimeout expects for a Long.
     */
    suspend fun loadLayout(context: Context, timeout: Long) {
        try {
            withTimeout(timeout) {
                val urlProvider = ServerDrivenUrlProvider(configuration)

                val (layoutUrl, fallbackUrl) = urlProvider.getUrls(context)

                // The cached-only flag is not computed here; the loader gets a lambda that calls
                // the provider with this context.
                val loader = ServerDrivenUiLoaderFactory.networkLoader(context, layoutUrl, fallbackUrl, analytics, { cachedOnlyProvider(context) })
                
                val layout = loader.loadJson()
                if (layout != null) {
                    // The layout is published before image caching, so it stays visible even if
                    // the timeout hits during caching.
                    _layoutState.value = layout
                    
                    // Wait for images to fully cache
                    val startTime = TimeSource.Monotonic.markNow()
                    val imageCacher = ImageCacher(context)
                    imageCacher.fetchAndCacheImages(layout)
                    val duration = startTime.elapsedNow()
                    
                    // Duration.toString gives text such as "1.5s".
                    analytics.onPremiumImageCached(
                        ServerDrivenUrlProvider.extractLayoutId(fallbackUrl),
                        duration.toString()
                    )
                }
            }

        } catch (e: Exception) {
            // A timeout throws TimeoutCancellationException, a subclass of CancellationException,
            // so it is rethrown here rather than logged.
            if (e is CancellationException) {
                throw e
            }
            Timber.e(e, "Failed to load SDU layout")
        }
    }
}
