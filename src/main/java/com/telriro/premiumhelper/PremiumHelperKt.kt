package com.telriro.premiumhelper

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.telriro.premiumhelper.util.ActivityLifecycleCallbacksAdapter
import com.telriro.premiumhelper.util.InstallReferrer
import com.telriro.premiumhelper.util.PremiumHelperUtils
import com.telriro.premiumhelper.util.TimeCapping
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import kotlin.coroutines.coroutineContext

private fun analyticsObserver(
    ph: PremiumHelper,
    application: Application,
    scope: CoroutineScope,
    installReferrer: InstallReferrer,
    sourceProvider: () -> String?,
    isSessionActive: () -> Boolean
) = object : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        if (ph.preferences.isNextAppStartIgnored) {
            return
        }
        scope.launch {
            val activityDeferred = deferFirstActivityResume(application)
            val currentReferrer = withContext(Dispatchers.IO) {
                installReferrer.get()
            }
            if (ph.preferences.isFirstAppStart && !PremiumHelperUtils.isInstalledFromUpdate(application)) {
                ph.analytics.onAppInstall(currentReferrer)
            }
            val analytics = ph.analytics
            val activity = activityDeferred.await()
            val source = activity.intent?.getSourceAndClearRelatedExtras() ?: "launcher"
            analytics.onAppOpen(
                source,
                currentReferrer,
                ph.preferences.activePurchaseInfo,
                ph.preferences.hasHistoryPurchases()
            )
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        val source = sourceProvider()
        if (ph.preferences.isFirstAppStart && !isSessionActive()) {
            ph.analytics.onExitApp(source, "background")
        }
        ph.analytics.onAppEnteredBackground(source)
    }
}

/**
 * Get the completed value of a deferred or null in case job is not completed successfully
 */
private fun <T> Deferred<T>.completedResultOrNull(): T? {
    return if (isCompleted && this.getCompletionExceptionOrNull() == null) {
        getCompleted()
    } else {
        null
    }
}

/**
 * Wait for the first onResume event of an activity and return that activity
 */
private suspend fun deferFirstActivityResume(application: Application): CompletableDeferred<Activity> {
    val deferred = CompletableDeferred<Activity>()
    val activityResumeCallbacks = object : ActivityLifecycleCallbacksAdapter() {
        override fun onActivityResumed(activity: Activity) {
            deferred.complete(activity)
        }

    }
    application.registerActivityLifecycleCallbacks(activityResumeCallbacks)
    deferred.invokeOnCompletion {
        application.unregisterActivityLifecycleCallbacks(activityResumeCallbacks)
    }

    // Cancel the deferred (and so unregister the callback) when the calling job completes
    coroutineContext.job.invokeOnCompletion {
        deferred.cancel()
    }
    return deferred
}

private fun Intent.getSourceAndClearRelatedExtras() =
    when {
        getBooleanExtra("notification", false) -> "notification"
        getBooleanExtra("widget", false) -> "widget"
        getBooleanExtra("shortcut", false) -> "shortcut"
        hasExtra("app_launch_source") -> getStringExtra("app_launch_source")
        else -> null
    }.also {
        // Cleanup tracking extras
        removeExtra("notification")
        removeExtra("widget")
        removeExtra("shortcut")
        removeExtra("app_launch_source")
    }


private fun purchaseRefreshObserver(
    ph: PremiumHelper,
    scope: CoroutineScope,
    capping: TimeCapping
) = object : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        if (ph.hasActivePurchase()) {
            capping.runWithCapping {
                scope.launch { ph.billing.getActivePurchases() }
            }
        }
    }
}


private fun relaunchObserver(ph: PremiumHelper, application: Application) = object : DefaultLifecycleObserver {

    /**
     *  Set when the process lifecycle is created and cleared once the app goes to background,
     *  so it tells whether the current foreground start is a cold start.
     * */
    private var isColdStart = false

    override fun onCreate(owner: LifecycleOwner) {
        isColdStart = true
    }

    override fun onStart(owner: LifecycleOwner) {
        Timber.tag("PremiumHelper").i(" *********** APP IS FOREGROUND: ${ph.preferences.appStartCounter} COLD START: $isColdStart *********** ")

        // Skip onboarding/intro on first open after update
        if ((ph.preferences.isFirstAppStart) && PremiumHelperUtils.isInstalledFromUpdate(application)) {
            Timber.tag("PremiumHelper").w("App was just updated - skipping onboarding and intro!")

            // force set onboarding outcome to skip the onboarding on the upcoming relaunch
            ph.preferences.incrementAppStartCounter()
            ph.preferences.setOnboardingComplete()
            ph.preferences.set("intro_complete", true)

            // Mark the relaunch as complete
            ph.relaunchCoordinator.onRelaunchComplete(result = true)
            return
        }

        // Handle next open
        if (!ph.preferences.isNextAppStartIgnored) {
            ph.relaunchCoordinator.onAppOpened(isColdStart)
        } else {
            ph.preferences.isNextAppStartIgnored = false
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        Timber.tag("PremiumHelper").i(" *********** APP IS BACKGROUND *********** ")
        isColdStart = false
    }
}
