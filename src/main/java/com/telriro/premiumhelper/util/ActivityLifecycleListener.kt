/*
 * Registers lifecycle callbacks that either fire once on a later resume or forward events only for
 * one activity class. Both one-shot helpers unregister themselves before running the action, so a
 * resume caused by the action cannot run it again.
 */
package com.telriro.premiumhelper.util

import android.app.Activity
import android.app.Application
import android.os.Bundle

internal fun Activity.doOnNextActivityResume(action: Activity.() -> Unit) {
    // The class name is captured here so that a new instance of the same class resuming later is
    // skipped too, not only this exact object.
    val activityClassName = this::class.simpleName
    application.registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacksAdapter() {
        override fun onActivityResumed(activity: Activity) {
            // Example: started from a SettingsActivity, a resume of another SettingsActivity is
            // ignored and the callback stays registered until an activity of some other class
            // resumes.
            if (activity != this@doOnNextActivityResume
                && activity.javaClass.simpleName != activityClassName) {
                application.unregisterActivityLifecycleCallbacks(this)
                action.invoke(activity)
            }
        }
    })
}

internal fun Application.doOnNextNonAdActivityResume(action: Activity.() -> Unit) {
    registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacksAdapter() {
        override fun onActivityResumed(activity: Activity) {
            // Ad activities, as decided by isAdActivity, are skipped, and the callback waits for
            // the first resume of any other activity.
            if (!activity.isAdActivity) {
                unregisterActivityLifecycleCallbacks(this)
                action(activity)
            }
        }
    })
}

/**
 * Hands callbacks on only for activities of mainActivityClass.
 */
internal class ActivityLifecycleListener(
    private val mainActivityClass: Class<out Activity>,
    private val callbacks: Application.ActivityLifecycleCallbacks
) : ActivityLifecycleCallbacksAdapter() {

    /**
     * The class must match exactly, so subclasses of mainActivityClass are not treated as main and
     * their events are dropped.
     */
    private fun Activity.isMain() = javaClass == mainActivityClass

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity.isMain()) callbacks.onActivityCreated(activity, savedInstanceState)
    }

    override fun onActivityStarted(activity: Activity) {
        if (activity.isMain()) callbacks.onActivityStarted(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity.isMain()) callbacks.onActivityResumed(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity.isMain()) callbacks.onActivityPaused(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        if (activity.isMain()) callbacks.onActivityStopped(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        if (activity.isMain()) callbacks.onActivitySaveInstanceState(activity, outState)
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity.isMain()) callbacks.onActivityDestroyed(activity)
    }
}
