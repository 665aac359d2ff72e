/*
 * Prefetches the paywall layout's images through Coil's shared image loader. It searches the
 * layout, variables and themes for "src" keys holding http strings and starts one request per
 * distinct URL inside a coroutine scope. The call therefore returns only after all requests end.
 */
package com.telriro.premiumhelper.serverdriven.loading

import android.content.Context
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import com.evritec.composeremote.component.LayoutWithVariables
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Loads the layout's images into the image cache, so the paywall shows them at once.
 */
internal class ImageCacher(private val context: Context) {

    /**
     * Returns when every image named by a "src" in the layout, its variables or themes has been
     * fetched or has failed.
     */
    suspend fun fetchAndCacheImages(layout: LayoutWithVariables) = coroutineScope {
        val imageLoader = SingletonImageLoader.get(context)
        imageUrls(listOf(layout.layout, layout.variables, layout.themes)).forEach { url ->
            launch { imageLoader.execute(ImageRequest.Builder(context).data(url).build()) }
        }
    }

    /**
     * Recursion descends into maps and lists only. A "src" value that does not start with http is
     * searched further, and the sets drop duplicate URLs.
     */
    private fun imageUrls(value: Any?): Set<String> = when (value) {
        is Map<*, *> -> value.flatMap { (key, item) ->
            if (key == "src" && item is String && item.startsWith("http")) listOf(item) else imageUrls(item)
        }.toSet()
        is List<*> -> value.flatMap { imageUrls(it) }.toSet()
        else -> emptySet()
    }
}
