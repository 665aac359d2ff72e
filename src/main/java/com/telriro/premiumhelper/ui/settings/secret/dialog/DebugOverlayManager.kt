/*
 * Shows a floating debug overlay on top of whichever activity is resumed, gated by a check that
 * reruns each time the process comes to the foreground. When the check passes, initialize
 * registers the activity callbacks and builds the hidden overlay once; otherwise it unregisters
 * them, detaches and drops the overlay and turns logging off. The resume and pause callbacks move
 * the overlay into the resumed activity's decor view and back out. toggleOverlayVisibility flips
 * visibility, attaches or detaches to match, and keeps logging on only while the overlay is
 * visible.
 */
package com.telriro.premiumhelper.ui.settings.secret.dialog

import android.app.Activity
import android.app.Application
import android.view.ViewGroup
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.telriro.logger.AdLogsTree
import com.telriro.premiumhelper.configuration.testy.TestyUtils
import com.telriro.premiumhelper.util.ActivityLifecycleCallbacksAdapter
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

internal class DebugOverlayManager(
    private val debugDataManager: DebugDataManager
) : ActivityLifecycleCallbacksAdapter() {

    private var debugModeDialog: DebugModeDialog? = null
    /**
     * Held weakly so a finished activity is not kept alive by this manager; it is null whenever no
     * activity is resumed.
     */
    private var currentActivityRef: WeakReference<Activity>? = null
    /**
     * onStart fires on every return to the foreground, so this flag stops the callbacks being
     * registered twice or unregistered when absent.
     */
    private var callbacksRegistered = false

    internal fun initialize(application: Application, phScope: CoroutineScope) {
        Timber.plant(AdLogsTree(debugDataManager))
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                phScope.launch(Dispatchers.Main) {
                    // The check runs on the IO dispatcher, but its result is used back on Main,
                    // where all view changes happen.
                    val shouldOpen = withContext(Dispatchers.IO) {
                        TestyUtils.checkIfTestyCouldBeUsed(application)
                    }

                    if (shouldOpen) {
                        if (!callbacksRegistered) {
                            application.registerActivityLifecycleCallbacks(this@DebugOverlayManager)
                            callbacksRegistered = true
                        }

                        if (debugModeDialog == null) {
                            // On a screen 1080 px wide the overlay is 720 px wide and x is 1080 -
                            // 720 = 360 minus the 16dp margin in pixels, so its right edge sits
                            // 16dp from the screen edge.
                            debugModeDialog = DebugModeDialog(application.applicationContext).apply {
                                // Overlay takes two thirds of the screen, placed at the top right with a 16dp margin
                                setInitialPositionAndSize(
                                    width = (application.applicationContext.resources.displayMetrics.widthPixels * 2 / 3),
                                    height = (application.applicationContext.resources.displayMetrics.heightPixels * 2 / 3),
                                    x = application.applicationContext.resources.displayMetrics.widthPixels - (application.applicationContext.resources.displayMetrics.widthPixels * 2 / 3) - dpToPx(16),
                                    y = dpToPx(16)
                                )
                                // Created hidden, so onActivityResumed will not attach it until
                                // toggleOverlayVisibility shows it.
                                hideOverlay()
                            }
                            debugModeDialog?.debugDataManager = debugDataManager
                        }
                    } else {
                        if (callbacksRegistered) {
                            application.unregisterActivityLifecycleCallbacks(this@DebugOverlayManager)
                            callbacksRegistered = false
                        }
                        debugModeDialog?.let {
                            currentActivityRef?.get()?.window?.decorView?.let { decor ->
                                if (it.parent == decor && decor is ViewGroup) {
                                    decor.removeView(it)
                                }
                            }
                        }
                        debugModeDialog = null
                        debugDataManager.setLoggingEnabled(false)
                    }
                }
            }
        })
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivityRef = WeakReference(activity)
        debugDataManager.setCurrentScreenName(activity.javaClass.simpleName)

        debugModeDialog?.let {
            // The parent check matters because a view can have only one parent, and adding it
            // again would throw.
            if (it.isOverlayVisible() && it.parent == null) {
                val decorView = activity.window.decorView as ViewGroup
                decorView.addView(it)
                it.bringToFront()
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // Compared first, so that an older activity pausing late does not clear the reference to a
        // newer one.
        if (currentActivityRef?.get() == activity) {
            currentActivityRef = null
        }
        // Detached from whatever parent it has, so the next resumed activity can add it to its own
        // decor view.
        if (debugModeDialog?.parent != null) {
            (debugModeDialog?.parent as? ViewGroup)?.removeView(debugModeDialog)
        }
    }

    /**
     * Does nothing while the overlay is null, that is, before the check has passed or after it has
     * failed.
     */
    internal fun toggleOverlayVisibility() {
        debugModeDialog?.let { dialog ->
            if (dialog.isOverlayVisible()) {
                dialog.hideOverlay()
                currentActivityRef?.get()?.window?.decorView?.let { decor ->
                    if (dialog.parent == decor && decor is ViewGroup) {
                        decor.removeView(dialog)
                    }
                }
                debugDataManager.setLoggingEnabled(false)
            } else {
                dialog.showOverlay()
                currentActivityRef?.get()?.window?.decorView?.let { decor ->
                    if (dialog.parent != decor && decor is ViewGroup) {
                        decor.addView(dialog)
                        dialog.bringToFront()
                    }
                }
                debugDataManager.setLoggingEnabled(true)
            }
        }
    }
}
