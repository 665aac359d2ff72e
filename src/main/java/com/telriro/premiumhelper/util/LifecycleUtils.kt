/*
 * Registers a one-shot observer on the lifecycle for a single event.
 */
package com.telriro.premiumhelper.util

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * Each runs the action once, at the next such event, and then stops observing.
 */
internal fun Lifecycle.doOnPause(action: () -> Unit) = addObserver(object : DefaultLifecycleObserver {
    override fun onPause(owner: LifecycleOwner) {
        // The observer is removed before the action runs, so it is gone even if the action throws
        // or adds another observer.
        removeObserver(this)
        action()
    }
})

internal fun Lifecycle.doOnStop(action: () -> Unit) = addObserver(object : DefaultLifecycleObserver {
    override fun onStop(owner: LifecycleOwner) {
        removeObserver(this)
        action()
    }
})

internal fun Lifecycle.doOnDestroy(action: () -> Unit) = addObserver(object : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        removeObserver(this)
        action()
    }
})
