/*
 * Imports videos through the crop screen and checks the projects that result. Test clips come from
 * an ffmpeg process on the host, so their length, size and frame rate are known. pick() walks
 * Home's create sheet to the project list, taps its new-project button, builds the crop screen
 * from the started intent and answers its content picker with the clip. One test trims a
 * two-second clip to one second and counts the frames written; the other imports a twelve-second
 * clip as a free user into a sticker project.
 */
package com.welledor.ig

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.telriro.premiumhelper.awaitMain
import com.welledor.ig.activities.VideoCropActivity
import com.welledor.ig.activities.VideoDrawingActivity
import com.welledor.ig.activities.VideoStickersActivity
import com.welledor.ig.helpers.FFprobeHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoImportTest {

    /**
     * Makes a clip from ffmpeg's synthetic test pattern at 160x120 and 10 frames a second, so a
     * 2-second clip has 20 frames; a nonzero exit fails the test.
     */
    private fun video(seconds: Int): File {
        val file = File.createTempFile("picked", ".mp4")
        val ffmpeg = ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
            "testsrc=duration=$seconds:size=160x120:rate=10", "-pix_fmt", "yuv420p", file.path).inheritIO().start()
        assertEquals(0, ffmpeg.waitFor())
        return file
    }

    /** From the FAB of the create sheet option's project list to the crop screen, with the video picked. */
    private fun pick(option: Int, video: File): VideoCropActivity {
        val projects = openProjects(option)
        projects.findViewById<View>(R.id.fab_new_project).performClick()
        // Robolectric does not launch started activities, so the crop screen is built from the
        // intent the list started, and on setup it asks for a video.
        val crop = Robolectric.buildActivity(VideoCropActivity::class.java, shadowOf(projects).nextStartedActivity).setup().get()
        val picker = shadowOf(crop).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        // Answers the content picker as the system would, with the clip's file URI.
        shadowOf(crop).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        return crop
    }

    @Test
    fun picksTrimsAndImportsAVideoIntoAProjectOfFrames() {
        val crop = pick(R.id.edit_video, video(2))
        // Waits until the thm_6 thumbnail has a drawable, so the video has been read before the
        // slider is touched.
        awaitMain { crop.findViewById<ImageView>(R.id.thm_6).drawable }

        // Drags the right handle of the range slider from 2 s to 1 s.
        val slider = crop.findViewById<View>(R.id.range_slider)
        val y = slider.height / 2f
        val time = SystemClock.uptimeMillis()
        // Goes down at the right edge, where the right handle sits for the full 2 s, then moves to
        // the middle. Half of 2 s leaves 1 s, hence 00:01.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to slider.width - 1f, MotionEvent.ACTION_MOVE to slider.width / 2f, MotionEvent.ACTION_UP to slider.width / 2f))
            slider.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        assertEquals("00:01", crop.findViewById<TextView>(R.id.txt_total).text.toString())

        crop.findViewById<View>(R.id.nav_ok).performClick()
        val drawing = awaitMain { shadowOf(crop).nextStartedActivity }
        assertEquals(VideoDrawingActivity::class.java.name, drawing.component!!.className)
        val project = File(VideoProjectManager(crop).getProjectPath(drawing.getStringExtra("projectID")))
        // One second at 10 frames a second gives 10 files named img0001.jpg onward, each as wide
        // as the 160-pixel source.
        val frames = project.listFiles { f -> f.name.matches(Regex("img\\d{4}\\.jpg")) }!!
        assertEquals(10, frames.size)
        assertEquals(160, BitmapFactory.decodeStream(frames[0].inputStream()).width)
        assertTrue(crop.isFinishing)

        // A second video imported straight after goes into a project of its own.
        val second = pick(R.id.edit_video, video(2))
        awaitMain { second.findViewById<ImageView>(R.id.thm_6).drawable }
        second.findViewById<View>(R.id.nav_ok).performClick()
        assertNotEquals(drawing.getStringExtra("projectID"), awaitMain { shadowOf(second).nextStartedActivity }.getStringExtra("projectID"))
    }

    @Test
    fun aFreeUserImportsTheFirstTenSecondsIntoAStickerProject() {
        val crop = pick(R.id.promo_scribbl_quick, video(12))
        awaitMain { crop.findViewById<ImageView>(R.id.thm_6).drawable }
        assertEquals("00:12 (PRO)", crop.findViewById<TextView>(R.id.txt_total).text.toString())

        crop.findViewById<View>(R.id.nav_ok).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(crop.getString(R.string.max_frames_social_message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val stickers = awaitMain { shadowOf(crop).nextStartedActivity }
        assertEquals(VideoStickersActivity::class.java.name, stickers.component!!.className)
        val projectId = stickers.getStringExtra("projectID")
        val manager = VideoProjectManager(crop)
        // Only the first 10000 ms of the 12-second clip is kept after the dialog is accepted.
        assertEquals(10000, manager.getVideoDuration(projectId))
        // The preview is written 480 pixels wide, three times the 160-pixel source.
        assertEquals(480, FFprobeHelper(manager.getProjectPath(projectId) + "preview_" + projectId + ".mp4").width)
    }
}
