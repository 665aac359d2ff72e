package com.evritec.composeremote;

// Build settings of the library (Gradle generates this class): no Google Fonts key in this build.
public final class BuildConfig {
    public static final String GOOGLE_FONTS_KEY = System.getProperty("composeremote.googleFontsKey", "");
}
