/*
 * Follows a camera permission request that the user refuses. The app then offers a dialog whose
 * positive button opens the app's settings page, and it asks for the permission again when the
 * activity resumes. Robolectric records each step as a started intent, and the test feeds the
 * results back by hand with receiveResult.
 */
package com.telriro.permissions

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.telriro.premiumhelper.MainTestActivity
import com.telriro.premiumhelper.initPremiumHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AskPermissionsTest {

    @Test
    fun aRefusedPermissionOffersTheAppSettingsAndIsAskedAgainOnReturn() {
        initPremiumHelper()
        val controller = Robolectric.buildActivity(MainTestActivity::class.java).setup()
        val activity = controller.get()

        // The result callback is ignored; the test follows the intents instead.
        AskPermissions(activity).requestPermissions(listOf(Manifest.permission.CAMERA)) { _, _, _ -> }
        val request = shadowOf(activity).nextStartedActivity
        // The request carries the asked permission names in the platform's extra.
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        assertEquals(listOf(Manifest.permission.CAMERA), names.toList())
        // Sends back a denial for every name, as the system would after a refusal.
        shadowOf(activity).receiveResult(
            request, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_DENIED))
        )
        // Idling delivers the result, so the dialog is showing when it is looked up.
        shadowOf(Looper.getMainLooper()).idle()

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings page opens for this app's own package.
        assertEquals("package:${activity.packageName}", settings.dataString)

        // Pausing and resuming mimics the return from settings, which must start a new permission
        // request.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity?.action)
    }
}
