/*
 * Requests runtime permissions through a headless listener fragment that the helper adds to the
 * activity and that owns an ActivityResult launcher. requestPermissions reports success at once
 * when everything is already granted; otherwise it launches the system prompt for the missing
 * permissions only. The fragment's result goes to handlePermissionsResult, which checks the
 * permissions again. If all are granted, it reports success. If any still needs a rationale, it
 * reports a plain denial. Otherwise it offers the app settings screen and asks again on return.
 * The caller's callback lives in an activity-scoped ViewModel, which every helper and fragment for
 * that activity shares. Analytics events mark each stage.
 */
package com.telriro.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StyleRes
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.telriro.ads.fullscreen.interstitial.NoAutoInterstitialFragment
import com.telriro.premiumhelper.Analytics
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.R
import com.telriro.premiumhelper.util.ActivityLifecycleCallbacksAdapter
import com.telriro.premiumhelper.util.PermissionsStage
import java.lang.ref.WeakReference

/**
 * A utility class for requesting runtime permissions in Android applications.
 *
 * @param activity The activity requesting permissions.
 * @property alertDialogThemeRes The style resource for the alert dialog theme.
 */
class AskPermissions @VisibleForTesting constructor(
    activity: AppCompatActivity,
    private val analytics: Analytics,
    @StyleRes private val alertDialogThemeRes: Int = 0,
    private val onOpenSettings: () -> Unit
) {
    /**
     * Scoped to the activity, so every AskPermissions and listener fragment created for it gets
     * this same instance and therefore the same stored callback.
     */
    private val permissionViewModel = ViewModelProvider(activity)[SharedPermissionViewModel::class.java]
    /**
     * Held weakly, so the helper does not keep the activity from being collected; every entry
     * point returns early once it is gone.
     */
    private val activityReference = WeakReference(activity)

    /**
     * Commits synchronously, so requestPermissions can find the fragment by its tag straight away;
     * allowing state loss lets this run even after the activity has saved its state.
     */
    init {
        activity.supportFragmentManager.beginTransaction()
            .add(PermissionListenerFragment(), PermissionListenerFragment.TAG)
            .commitNowAllowingStateLoss()
    }

    /**
     * Removes the listener fragment found by tag once a request has finished; does nothing if the
     * activity is gone or no such fragment exists.
     */
    private fun destroy() {
        activityReference.get()?.let {
            val fragment = it.supportFragmentManager.findFragmentByTag(PermissionListenerFragment.TAG)
            if (fragment is PermissionListenerFragment) {
                it.supportFragmentManager.beginTransaction()
                    .remove(fragment)
                    .commitNowAllowingStateLoss()
            }
        }
    }

    /**
     * Reached when some permissions are still denied and none of them needs a rationale; offers
     * the settings screen instead of reporting the denial at once.
     */
    private fun handlePermissionDenied(
        permissions: Array<out String>,
        deniedPermissions: List<String>,
        stage: PermissionsStage
    ) {
        val activity = activityReference.get() ?: return
        val title = activity.getString(R.string.ph_permission_dialog_title)
        val message = activity.getString(R.string.ph_permission_dialog_message)
        val positiveText = activity.getString(R.string.ph_permission_dialog_positive)
        val negativeText = activity.getString(R.string.ph_permission_dialog_negative)

        // Positive waits for the next resume and then asks again for the full original list with
        // the stored callback; negative logs a dismissal and reports failure with only the denied
        // permissions and the last flag set to true.
        showOpenSettingsDialog(activity, title, message, positiveText, negativeText) { isPositive ->
            if (isPositive) {
                val application = activity.application
                // The listener unregisters itself on the first resume of any activity, so the
                // repeated request runs only once.
                application.registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacksAdapter() {
                    override fun onActivityResumed(activity: Activity) {
                        application.unregisterActivityLifecycleCallbacks(this)
                        permissionViewModel.permissionCallback?.let { callback ->
                            requestPermissions(permissions.toList(), stage, callback)
                        }
                    }
                })
            } else {
                analytics.onPermissionsDismissed(stage)
                permissionViewModel.permissionCallback?.onResult(false, deniedPermissions, true)
            }
        }
    }

    private fun handlePermissionsResult(permissions: Array<out String>, stage: PermissionsStage) {
        val activity = activityReference.get() ?: return
        // Checks the whole original list again and ignores the launcher's result map, so
        // permissions that were granted earlier also count as granted.
        val deniedPermissions = permissions.filterNot { PermissionUtils.hasPermission(activity, it) }
        if (deniedPermissions.isEmpty()) {
            analytics.onPermissionsGranted(stage)
            permissionViewModel.permissionCallback?.onResult(true, permissions.toList(), false)
            destroy()
            return
        }

        // Example: for CAMERA and RECORD_AUDIO, where only RECORD_AUDIO is denied, a rationale for
        // it reports failure with that permission and false; with no rationale, the settings
        // dialog is shown.
        val isRationaleNeeded = deniedPermissions.any {
            ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
        }
        if (isRationaleNeeded) {
            analytics.onPermissionsNotGranted(stage)
            permissionViewModel.permissionCallback?.onResult(false, deniedPermissions, false)
        } else {
            handlePermissionDenied(permissions, deniedPermissions, stage)
        }

        // Runs on both denial paths; on the dialog path the fragment is removed while the dialog
        // is still open, because the dialog's answer reaches the caller through the ViewModel and
        // not through the fragment.
        destroy()
    }

    /**
     * The dialog cannot be cancelled, so the user must choose one of the two buttons.
     */
    private fun showOpenSettingsDialog(
        context: Context,
        title: String,
        message: String,
        positiveButtonText: String,
        negativeButtonText: String,
        actionDialogCallback: (Boolean) -> Unit
    ) {
        // A theme of 0 leaves the builder to use the theme it takes from the context.
        AlertDialog.Builder(context, alertDialogThemeRes)
            .setCancelable(false)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveButtonText) { dialog, _ ->
                dialog.dismiss()
                // The resume listener is registered before onOpenSettings runs, so the return from
                // the settings screen is caught.
                actionDialogCallback(true)
                onOpenSettings()
            }
            .setNegativeButton(negativeButtonText) { dialog, _ ->
                actionDialogCallback(false)
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Requests the specified permissions.
     *
     * @param permissions The list of permissions to request.
     * @param stage The stage of the permission request ([PermissionsStage.MAIN] by default).
     * @param onPermissionResult The callback to handle the result of the permission request.
     */
    fun requestPermissions(
        permissions: List<String>,
        stage: PermissionsStage = PermissionsStage.MAIN,
        onPermissionResult: PermissionResultCallback
    ) {
        val activity = activityReference.get() ?: return
        // Stored first, so the immediate success path and the later result path both read this
        // same callback.
        permissionViewModel.permissionCallback = onPermissionResult

        // Only these permissions go to the system prompt: with CAMERA granted and LOCATION
        // missing, only LOCATION is launched, yet success still reports both.
        val deniedPermissions = permissions.filter { permission ->
            ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
        }

        // When everything is already granted, success is reported synchronously with the caller's
        // full list and no prompt is shown.
        if (deniedPermissions.isEmpty()) {
            analytics.onPermissionsGranted(stage)
            permissionViewModel.permissionCallback?.onResult(true, permissions, false)
            destroy()
            return
        }

        // If no fragment is found under the tag, nothing is launched and the callback gets no
        // result, but the view event is still logged.
        val fragment = activity.supportFragmentManager.findFragmentByTag(PermissionListenerFragment.TAG)
        val permissionsFragment = fragment as? PermissionListenerFragment
        analytics.onPermissionsView(stage)
        permissionsFragment?.requestPermissionsInFragment(deniedPermissions.toTypedArray()) {
            // A new helper for the same activity handles the result; its init adds another
            // listener fragment, and it reads the callback stored above through the shared
            // ViewModel.
            AskPermissions(activity, analytics, alertDialogThemeRes, onOpenSettings).handlePermissionsResult(permissions.toTypedArray(), stage)
        }
    }

    /**
     * A headless fragment that owns the permission launcher; registerForActivityResult must run
     * before the fragment is started, so the launcher is created as a field.
     */
    class PermissionListenerFragment : Fragment(),NoAutoInterstitialFragment {
        companion object {
            const val TAG = "PermissionListenerFragment"
        }

        private lateinit var permissionViewModel: SharedPermissionViewModel
        private val requestPermissionsLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissionCallback?.invoke(it) }
        /**
         * Holds only the latest callback, so a second request made before the first returns
         * replaces it.
         */
        private var permissionCallback: ((Map<String, Boolean>) -> Unit)? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            permissionViewModel = ViewModelProvider(requireActivity())[SharedPermissionViewModel::class.java]
        }

        fun requestPermissionsInFragment(
            permissions: Array<String>,
            callback: (Map<String, Boolean>) -> Unit
        ) {
            // Set before the launch, so the launcher's result lambda can find it.
            permissionCallback = callback
            requestPermissionsLauncher.launch(permissions)
        }
    }

    /**
     * Holds the caller's callback for the activity; it stays null until requestPermissions stores
     * one, and calls made with ?. report nothing while it is null.
     */
    class SharedPermissionViewModel : ViewModel() {
        var permissionCallback: PermissionResultCallback? = null
    }
}

/**
 * Creates an instance of [AskPermissions] using the provided [AppCompatActivity] and [alertDialogThemeRes].
 *
 * @param alertDialogThemeRes The style resource for the alert dialog theme (without any theme by default).
 * @return An instance of [AskPermissions].
 */
@JvmOverloads
fun AskPermissions(
    activity: AppCompatActivity,
    @StyleRes alertDialogThemeRes: Int = 0
): AskPermissions {
    // Named like the class, so Kotlin callers write AskPermissions(activity), and @JvmOverloads
    // gives Java an overload without a theme.
    val premiumHelper = PremiumHelper.getInstance()
    // The shared analytics is passed in, and the settings action calls
    // premiumHelper.utils.openApplicationSettings with this activity.
    return AskPermissions(activity, premiumHelper.analytics, alertDialogThemeRes) {
        premiumHelper.utils.openApplicationSettings(activity)
    }
}
