package com.evritec.composeremote.theme

import androidx.compose.ui.graphics.Color

fun String.resolveColor(isDarkTheme: Boolean): Color = resolveColor(this, isDarkTheme)
