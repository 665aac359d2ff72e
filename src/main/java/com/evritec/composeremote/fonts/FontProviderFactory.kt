package com.evritec.composeremote.fonts

/**
 * Factory object for creating FontProvider instances.
 *
 * Provides a centralized way to instantiate platform-specific font providers.
 */
object FontProviderFactory {

    /**
     * Always returns a new AndroidFontProvider; no instance is cached here.
     */
    fun createFontProvider(): FontProvider {
        return AndroidFontProvider()
    }
}
