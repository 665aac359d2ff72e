/*
 * The top-level helpers open Home's create sheet with all the app's permissions granted and return
 * or build the screen the chosen option starts; VideoImportTest reuses openProjects. The test
 * fills the video folder with projects made by ffmpeg, plus one whose video is not a video, and
 * fakes a nearly full disk. It then checks that the list drops the broken project, warns about
 * storage, opens the tutorial row and a project, and deletes projects by swipe and by long press.
 * Last, it opens a sticker project from a list built with the stickers type.
 */
package com.welledor.ig

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.telriro.premiumhelper.awaitMain
import com.welledor.ig.activities.HomeActivity
import com.welledor.ig.activities.VideoDrawingActivity
import com.welledor.ig.activities.VideoProjectsActivity
import com.welledor.ig.activities.VideoStickersActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs

/** Home's create sheet (its FAB, then the option): the intent of the screen the option opens. */
fun openFromCreateSheet(option: Int): Intent {
    // Grants every permission AppPermissionRequester.getPermissions() lists, plus notifications,
    // so no permission request comes between the taps.
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(*AppPermissionRequester.getPermissions(), Manifest.permission.POST_NOTIFICATIONS)
    val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    home.findViewById<View>(R.id.fab_add).performClick()
    (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(option)!!.performClick()
    // Only the intent is returned; Robolectric never starts the screen, so callers build it.
    return shadowOf(home).nextStartedActivity
}

/** Home's create sheet opens the project list of that option. */
fun openProjects(option: Int): VideoProjectsActivity =
    Robolectric.buildActivity(VideoProjectsActivity::class.java, openFromCreateSheet(option)).setup().get()

@RunWith(RobolectricTestRunner::class)
class VideoProjectsTest {

    private fun row(projects: VideoProjectsActivity, position: Int): View {
        // Idling the main looper first lets the list lay out its rows; a row that is not laid out
        // has no view holder, and the !! fails the test.
        shadowOf(Looper.getMainLooper()).idle()
        return projects.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun confirm() {
        // as? gives null until an AlertDialog is the latest dialog, and the wait lasts until then.
        val dialog = awaitMain { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.project_delete_warning),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listsChecksOpensAndDeletesProjects() {
        val application = RuntimeEnvironment.getApplication()
        val folder = VideoProjectManager(application).video_folder
        for (name in listOf("040-old", "040-new", "Quick_040-quick")) {
            File(folder, name).mkdirs()
            // One 1-second, 10 fps pattern feeds two outputs: the project's video, named after its
            // folder, and its frames from img0001.jpg onward.
            val ffmpeg = ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10",
                "$folder$name/$name.mp4", "$folder$name/img%04d.jpg").inheritIO().start()
            assertEquals(0, ffmpeg.waitFor())
        }
        // The oldest date puts 040-old after 040-new, so row 0 opens 040-new.
        File(folder, "040-old").setLastModified(0)
        File(folder, "040-broken").mkdirs()
        // A folder whose video is not a video; opening the list must remove it.
        File(folder, "040-broken/040-broken.mp4").writeText("not a video")
        // 1000 blocks with 10 free and 10 available leaves 1% of the disk, which must raise the
        // storage warning.
        ShadowStatFs.registerStats(application.getExternalFilesDir(""), 1000, 10, 10)

        val projects = openProjects(R.id.edit_video)
        assertFalse(File(folder, "040-broken").exists())
        // Two video projects plus the tutorial row, which the asserts place at position 2;
        // Quick_040-quick is not in this list.
        assertEquals(3, projects.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        assertEquals(application.getString(R.string.storage_warning),
            awaitMain { projects.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) }.text.toString())

        row(projects, 2).performClick()
        val tutorial = shadowOf(projects).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tutorial.action)
        assertEquals(application.getString(R.string.scribbl_demo_video), tutorial.dataString)
        row(projects, 0).performClick()
        val drawing = shadowOf(projects).nextStartedActivity
        assertEquals(VideoDrawingActivity::class.java.name, drawing.component!!.className)
        assertEquals("040-new", drawing.getStringExtra("projectID"))
        assertTrue(projects.isFinishing)

        // Swipes the newest project away, then deletes the other by a long press.
        val list = Robolectric.buildActivity(VideoProjectsActivity::class.java, projects.intent).setup().get()
        val card = row(list, 0)
        val x = card.left + card.width / 2f
        val y = card.top + card.height / 2f
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
        val time = SystemClock.uptimeMillis()
        // A swipe: down at the card's centre, ten moves leftward every 50 ms, each a tenth of the
        // list's width, then up one full width left at 600 ms.
        recycler.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        for (step in 1..10)
            recycler.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 50, MotionEvent.ACTION_MOVE, x - step * recycler.width / 10f, y, 0))
        recycler.dispatchTouchEvent(MotionEvent.obtain(time, time + 600, MotionEvent.ACTION_UP, x - recycler.width, y, 0))
        confirm()
        assertFalse(File(folder, "040-new").exists())
        // With 040-new gone, row 0 is 040-old, and the long press asks for the same confirmation.
        row(list, 0).performLongClick()
        confirm()
        assertFalse(File(folder, "040-old").exists())
        assertEquals(1, recycler.adapter!!.itemCount)

        // The stickers type lists the Quick_ project that the edit list left out.
        val stickers = Robolectric.buildActivity(VideoProjectsActivity::class.java,
            Intent(application, VideoProjectsActivity::class.java).putExtra("type", "stickers")).setup().get()
        row(stickers, 0).performClick()
        val opened = shadowOf(stickers).nextStartedActivity
        assertEquals(VideoStickersActivity::class.java.name, opened.component!!.className)
        assertEquals("Quick_040-quick", opened.getStringExtra("projectID"))
    }
}
