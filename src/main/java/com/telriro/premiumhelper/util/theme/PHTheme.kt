package com.telriro.premiumhelper.util.theme

/**
 * Colours of the library's screens as "#RRGGBB" texts; null ones are filled from the theme when saved.
 */
data class PHTheme(
    val splashBackgroundColor: String? = null,
    val splashTitleColor: String? = null,
    val premiumBackgroundColor: String? = null,
    val premiumIconsColor: String? = null,
    val premiumCtaBackgroundColor: String? = null,
    val premiumCtaTextColor: String? = null,
    val premiumPrimaryTextColor: String? = null,
    val premiumSecondaryTextColor: String? = null,
    val supportSendBtnBgColor: String? = null,
    val supportSendBtnTextColor: String? = null
)
