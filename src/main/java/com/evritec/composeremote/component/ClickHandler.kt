package com.evritec.composeremote.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf

// Receives the click id of a Button node ("onClick"); without a provider clicks do nothing.
val LocalClickHandler = compositionLocalOf<(String) -> Unit> { {} }

@Composable
fun ProvideClickHandler(handler: (String) -> Unit, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalClickHandler provides handler, content = content)
}
