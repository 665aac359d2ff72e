// Stand-in for WindowInfo.containerSize of Compose UI 1.8 (the served 1.7.6 lacks it): the window's size in pixels,
// from the configuration's screen size.
package androidx.compose.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

val WindowInfo.containerSize: IntSize
    @Composable get() {
        val configuration = LocalConfiguration.current
        return with(LocalDensity.current) {
            IntSize(configuration.screenWidthDp.dp.roundToPx(), configuration.screenHeightDp.dp.roundToPx())
        }
    }
