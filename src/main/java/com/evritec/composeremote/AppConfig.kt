/*
 * Exposes the Google Fonts key from the generated build configuration.
 */
package com.evritec.composeremote

object AppConfig {

    val GOOGLE_FONTS_KEY = BuildConfig.GOOGLE_FONTS_KEY
}
