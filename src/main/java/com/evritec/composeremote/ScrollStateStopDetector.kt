/*
 * Polls a LazyListState or a ScrollState roughly every 16 ms in a LaunchedEffect and turns its
 * in-progress flag and position into start and stop events. A start fires on the false-to-true
 * edge of isScrollInProgress. A stop fires only after a start, once scrolling has ended and the
 * position has not changed for more than stopDelayMillis. Remembered mutable states carry the flag
 * and last position from the loop into an immutable snapshot that is rebuilt whenever a keyed
 * value changes.
 */
package com.evritec.composeremote

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock

/**
 * Remember scroll stop detector state for LazyListState
 */
@Composable
fun rememberLazyScrollStopDetector(
    lazyListState: LazyListState,
    stopDelayMillis: Long = 100L,
    onScrollStarted: (() -> Unit)? = null,
    onScrollStopped: ((scrollIndex: Int, scrollOffset: Int) -> Unit)? = null
): LazyScrollStopDetectorState {
    // Written only by the polling loop below; the returned snapshot reads them, so each write can
    // trigger recomposition.
    val isScrolling = remember { mutableStateOf(false) }
    val lastScrollIndex = remember { mutableStateOf(0) }
    val lastScrollOffset = remember { mutableStateOf(0) }
    val lastScrollTime = remember { mutableStateOf(0L) }

    // Track scroll state and detect when scrolling stops
    LaunchedEffect(lazyListState) {
        // Local to one run of the effect, so a restarted effect cannot report a start for a scroll
        // that is already under way.
        var wasScrolling = false

        // Runs until the effect is cancelled, which happens when lazyListState changes or this
        // call leaves composition. The callbacks and stopDelayMillis used here are those from the
        // launching composition, and changing them alone does not restart the loop.
        while (true) {
            val currentIsScrolling = lazyListState.isScrollInProgress
            val currentFirstIndex = lazyListState.firstVisibleItemIndex
            val currentFirstOffset = lazyListState.firstVisibleItemScrollOffset
            val currentTime = Clock.System.now().toEpochMilliseconds()

            // Detect scroll start
            if (currentIsScrolling && !wasScrolling) {
                // Starting the timer here means a scroll that never moves the position still waits
                // the full delay before stopping.
                isScrolling.value = true
                lastScrollTime.value = currentTime
                onScrollStarted?.invoke()
            }

            // Update position if changed
            if (currentFirstIndex != lastScrollIndex.value ||
                currentFirstOffset != lastScrollOffset.value) {
                // Any movement restarts the quiet period, including movement while
                // isScrollInProgress is false.
                lastScrollIndex.value = currentFirstIndex
                lastScrollOffset.value = currentFirstOffset
                lastScrollTime.value = currentTime
            }

            // Detect scroll stop (with delay)
            if (!currentIsScrolling && isScrolling.value) {
                // Example: with the default 100 ms and the last movement at t=1000, polls near
                // 1016, 1032 and so on fail the check until roughly t=1112, the first poll where
                // the gap exceeds 100.
                val timeSinceLastScroll = currentTime - lastScrollTime.value
                if (timeSinceLastScroll > stopDelayMillis) {
                    isScrolling.value = false
                    // Reports the position read in this poll, which matches the stored one because
                    // the position step above has just run.
                    onScrollStopped?.invoke(currentFirstIndex, currentFirstOffset)
                }
            }

            // Updated only at the end, so the start check compares against the previous poll.
            wasScrolling = currentIsScrolling
            delay(16L) // Check at ~60 FPS
        }
    }

    // Reading firstVisibleItemIndex and its offset in composition makes the caller recompose on
    // every scroll frame, not only on stop.
    return remember(
        isScrolling.value,
        lazyListState.firstVisibleItemIndex,
        lazyListState.firstVisibleItemScrollOffset,
        lastScrollIndex.value,
        lastScrollOffset.value
    ) {
        LazyScrollStopDetectorState(
            isScrolling = isScrolling.value,
            currentScrollIndex = lazyListState.firstVisibleItemIndex,
            currentScrollOffset = lazyListState.firstVisibleItemScrollOffset,
            stoppedScrollIndex = lastScrollIndex.value,
            stoppedScrollOffset = lastScrollOffset.value
        )
    }
}


/**
 * Remember scroll stop detector state for ScrollState
 */
@Composable
fun rememberScrollStopDetector(
    scrollState: ScrollState,
    stopDelayMillis: Long = 100L,
    onScrollStarted: (() -> Unit)? = null,
    onScrollStopped: ((position: Int) -> Unit)? = null
): ScrollStopDetectorState {
    // Same state and loop as the lazy variant, tracking only the single pixel value of
    // ScrollState.
    val isScrolling = remember { mutableStateOf(false) }
    val lastScrollValue = remember { mutableStateOf(0) }
    val lastScrollTime = remember { mutableStateOf(0L) }

    // Track scroll state and detect when scrolling stops
    LaunchedEffect(scrollState) {
        var wasScrolling = false

        while (true) {
            val currentIsScrolling = scrollState.isScrollInProgress
            val currentScrollValue = scrollState.value
            val currentTime = Clock.System.now().toEpochMilliseconds()

            // Detect scroll start
            if (currentIsScrolling && !wasScrolling) {
                isScrolling.value = true
                lastScrollTime.value = currentTime
                onScrollStarted?.invoke()
            }

            // Update position if changed
            if (currentScrollValue != lastScrollValue.value) {
                lastScrollValue.value = currentScrollValue
                lastScrollTime.value = currentTime
            }

            // Detect scroll stop (with delay)
            if (!currentIsScrolling && isScrolling.value) {
                // Movement and the start edge both reset lastScrollTime, so the stop waits for
                // both to go quiet.
                val timeSinceLastScroll = currentTime - lastScrollTime.value
                if (timeSinceLastScroll > stopDelayMillis) {
                    isScrolling.value = false
                    onScrollStopped?.invoke(currentScrollValue)
                }
            }

            wasScrolling = currentIsScrolling
            delay(16L) // Check at ~60 FPS
        }
    }

    // Rebuilt when the flag, live value or stored value changes.
    return remember(
        isScrolling.value,
        scrollState.value,
        lastScrollValue.value
    ) {
        ScrollStopDetectorState(
            isScrolling = isScrolling.value,
            currentPosition = scrollState.value,
            stoppedPosition = lastScrollValue.value
        )
    }
}
