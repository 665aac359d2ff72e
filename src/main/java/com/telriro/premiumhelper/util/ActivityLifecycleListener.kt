package com.telriro.premiumhelper.util

import android.app.Activity
import android.app.Application

internal fun Activity.doOnNextActivityResume(action: Activity.() -> Unit) {
    val activityClassName = this::class.simpleName
    application.registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacksAdapter() {
        override fun onActivityResumed(activity: Activity) {
            // Skips the calling activity and any activity whose class has the same simple name, so
            // the action runs on a different screen.
            if (activity != this@doOnNextActivityResume
                && activity.javaClass.simpleName != activityClassName) {
                // Unregistering before the action makes this fire at most once.
                application.unregisterActivityLifecycleCallbacks(this)
                action.invoke(activity)
            }
        }
    })
}

internal fun Application.doOnNextNonAdActivityResume(action: Activity.() -> Unit) {
    registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacksAdapter() {
        override fun onActivityResumed(activity: Activity) {
            // Ad activities are passed over, and the callback stays registered until a non-ad
            // activity resumes.
            if (!activity.isAdActivity) {
                unregisterActivityLifecycleCallbacks(this)
                action(activity)
            }
        }
    })
}
