/*
 * Checks Home's add flow. At creation Home asks for the notification permission, which is denied
 * and opens no dialog. The add button then asks for the app's media permissions, and once they are
 * granted a bottom sheet opens. Its photo option starts PhotoCropActivity and closes the sheet,
 * while the video and sticker options start VideoProjectsActivity with type "video" or "stickers".
 */
package com.welledor.ig

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.welledor.ig.activities.HomeActivity
import com.welledor.ig.activities.PhotoCropActivity
import com.welledor.ig.activities.VideoProjectsActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CreateSheetTest {

    /** The user answers the system's permission dialog; the activity gets the answer as from the system. */
    private fun answerPermissions(activity: Activity, allow: Boolean): Array<String> {
        // A runtime permission request goes out as an activity-for-result intent carrying the
        // permission names, so that intent shows what was asked.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // Granting in the shadow application makes later permission checks pass; a denial grants
        // nothing.
        if (allow) shadowOf(activity.application).grantPermissions(*names)
        val answer = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result has the shape the system returns for a permission request: the names and one
        // result per name, all the same here. For example, two allowed names give [GRANTED,
        // GRANTED].
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { answer }))
        // Idling delivers the answer to the activity before the caller looks for dialogs.
        shadowOf(Looper.getMainLooper()).idle()
        return names
    }

    @Test
    fun addButtonAsksForTheMediaPermissionsThenTheSheetOpensPhotoVideoOrStickerWork() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val fab = home.findViewById<View>(R.id.fab_add)
        // Home asks for notifications on its own at start, and after a denial no dialog is shown.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), answerPermissions(home, false))
        assertNull(ShadowDialog.getLatestDialog())

        fab.performClick()
        // The first tap asks for permissions before any sheet; the sheet opens only after
        // answerPermissions grants them.
        assertNull(ShadowDialog.getLatestDialog())
        assertArrayEquals(AppPermissionRequester.getPermissions(), answerPermissions(home, true))
        // Picks the option on the sheet and gives the screen it opened.
        fun pick(option: Int) = (ShadowDialog.getLatestDialog() as BottomSheetDialog).let { sheet ->
            sheet.findViewById<View>(option)!!.performClick()
            // The started intent is returned so the caller can read its component and extras.
            shadowOf(home).nextStartedActivity
        }

        assertEquals(PhotoCropActivity::class.java.name, pick(R.id.edit_photo).component?.className)
        // Picking an option closes the sheet.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // The sheet closed, so each option needs a new tap; with permissions already granted, the
        // sheet opens at once.
        fab.performClick()
        val video = pick(R.id.edit_video)
        assertEquals(VideoProjectsActivity::class.java.name, video.component?.className)
        assertEquals("video", video.getStringExtra("type"))

        fab.performClick()
        val stickers = pick(R.id.promo_scribbl_quick)
        assertEquals(VideoProjectsActivity::class.java.name, stickers.component?.className)
        assertEquals("stickers", stickers.getStringExtra("type"))
    }
}
