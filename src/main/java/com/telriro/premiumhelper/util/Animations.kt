/*
 * Builds unstarted ValueAnimators that write each animated float into a view's translation, scale
 * or alpha, and cancellation helpers tied to a Lifecycle. Callers start the animators and set
 * their duration, except delayAnimator, which sets its own.
 */
package com.telriro.premiumhelper.util

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import androidx.lifecycle.Lifecycle

/**
 * A single animated value changes nothing visible, so the only effect is to take delay
 * milliseconds.
 */
internal fun delayAnimator(delay: Long) = ValueAnimator.ofFloat(1f).apply {
    this.duration = delay
}

internal fun View.translationXAnimator(vararg values: Float) =
    ValueAnimator.ofFloat(*values).apply {
        addUpdateListener {
            this@translationXAnimator.translationX = it.animatedValue as Float
        }
    }

internal fun View.translationYAnimator(vararg values: Float) =
    ValueAnimator.ofFloat(*values).apply {
        addUpdateListener {
            this@translationYAnimator.translationY = it.animatedValue as Float
        }
    }

internal fun View.scaleAnimator(vararg values: Float) =
    ValueAnimator.ofFloat(*values).apply {
        addUpdateListener {
            val value = it.animatedValue as Float
            scaleX = value
            scaleY = value
        }
    }

internal fun View.alphaAnimator(vararg values: Float) =
    ValueAnimator.ofFloat(*values).apply {
        addUpdateListener {
            this@alphaAnimator.alpha = it.animatedValue as Float
        }
    }

/**
 * Listeners are removed before cancelling, so onAnimationCancel and onAnimationEnd are not
 * delivered to them.
 */
internal fun Animator.cancelWithoutNotification() {
    removeAllListeners()
    if (isRunning) {
        cancel()
    }
}

private fun cancelAnimation(withoutNotification: Boolean, animator: Animator) {
    if (withoutNotification) {
        animator.cancelWithoutNotification()
    } else {
        animator.cancel()
    }
}

internal fun Animator.cancelWhenEvent(
    lifecycle: Lifecycle,
    event: Lifecycle.Event,
    withoutNotification: Boolean = false
) {
    // Only ON_PAUSE, ON_STOP and ON_DESTROY register a cancel hook; any other event is silently
    // ignored.
    when (event) {
        Lifecycle.Event.ON_PAUSE -> {
            lifecycle.doOnPause { cancelAnimation(withoutNotification, this@cancelWhenEvent) }
        }

        Lifecycle.Event.ON_STOP -> {
            lifecycle.doOnStop { cancelAnimation(withoutNotification, this@cancelWhenEvent) }
        }

        Lifecycle.Event.ON_DESTROY -> {
            lifecycle.doOnDestroy { cancelAnimation(withoutNotification, this@cancelWhenEvent) }
        }

        else -> Unit
    }
}
