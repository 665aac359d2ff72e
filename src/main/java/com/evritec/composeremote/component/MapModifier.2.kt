package com.evritec.composeremote.component

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Private helpers that apply one size or padding step to a modifier for the base map layout.

private inline fun Modifier.baseMapSize(sizeDp: Int) = this.then(
    Modifier.size(sizeDp.dp)
)

/**
 * When condition is false, then(Modifier) adds nothing and the chain is unchanged. The width and
 * size variants below behave the same way.
 */
private inline fun Modifier.baseMapFillHeight(condition: Boolean) = this.then(
    if (condition) Modifier.fillMaxHeight()
    else Modifier
)

private inline fun Modifier.baseMapFillWidth(condition: Boolean) = this.then(
    if (condition) Modifier.fillMaxWidth()
    else Modifier
)

private inline fun Modifier.baseMapFillSize(condition: Boolean) = this.then(
    if (condition) Modifier.fillMaxSize()
    else Modifier
)

/**
 * Later size steps are bounded by constraints set earlier in the chain.
 */
private inline fun Modifier.baseMapHeight(heightDp: Int) = this.then(
    Modifier.height(heightDp.dp)
)

private inline fun Modifier.baseMapWidth(widthDp: Int) = this.then(
    Modifier.width(widthDp.dp)
)

private inline fun Modifier.baseMapPadding(paddingMap: Map<String, Any>) =
    paddingMap(paddingMap)

/**
 * The call passes the map first, then width and height, unlike this function's parameter order.
 */
private inline fun Modifier.baseMapPercentPadding(
    screenWidthDp: Int,
    screenHeightDp: Int,
    paddingMap: Map<String, Any>
) = percentPaddingMap(paddingMap, screenWidthDp, screenHeightDp)
