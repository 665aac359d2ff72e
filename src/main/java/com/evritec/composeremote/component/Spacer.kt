package com.evritec.composeremote.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun Spacer(componentMap: Map<String, Any?>, modifier: Modifier = Modifier) {
    androidx.compose.foundation.layout.Spacer(modifier.map(componentMap))
}
