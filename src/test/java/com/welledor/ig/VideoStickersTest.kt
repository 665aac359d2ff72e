/*
 * Runs the sticker editor from a prepared project through to an export in the gallery. Setup
 * starts a local server on stubs/server, registers MediaStoreStandIn as MediaStore's provider and
 * adds an MPEG-4 decoder. It also waits for the remote configuration before PhUtils.initialize.
 * The test places stickers from the catalogue, moves one and reorders them, closes the screen and
 * clears the cache. It then reopens the project to check both stickers came back as saved, exports
 * it and reads a pixel of the sixth frame with ffmpeg.
 */
package com.welledor.ig

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.graphics.Matrix
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.google.android.gms.ads.AdView
import com.telriro.premium.PremiumRouteApi
import com.telriro.premiumhelper.awaitMain
import com.telriro.premiumhelper.validateNetwork
import com.welledor.ig.activities.VideoStickersActivity
import com.welledor.ig.utils.PhUtils
import com.xiaopo.flying.sticker.StickerView
import java.io.File
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoStickersTest {

    /**
     * A getter, so each read takes the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The device's MPEG-4 video decoder, which Robolectric's device has not: the player reads the
     * video's format and duration through it.
     */
    private fun addVideoDecoder() {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_MPEG4) }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mpeg4.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
        // 1 shl 20 is 1,048,576 bytes for the input and output buffers; the callback leaves the
        // output untouched.
        ShadowMediaCodec.addDecoder("mpeg4.decoder", ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { _, _ -> })
    }

    /**
     * A stickers project as the video import leaves it: the video, its preview and its data.
     */
    private fun newStickersProject(): String {
        val manager = VideoProjectManager(app)
        val project = manager.createNewProject("stickers")
        for (name in listOf("$project.mp4", "preview_$project.mp4")) {
            // The video and its preview are the same 1-second, 10 fps, 160x120 pattern, encoded as
            // MPEG-4 Part 2 to suit the decoder added above.
            ffmpeg("-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10", "-c:v", "mpeg4", manager.getProjectPath(project) + name)
        }
        manager.setVideoData(project, 10, 160, 120, 1000)
        return project
    }

    private fun ffmpeg(vararg args: String): ByteArray {
        val process = ProcessBuilder("ffmpeg", "-v", "error", "-y", *args).start()
        // Reads all of stdout before waiting, so a raw frame larger than the pipe's buffer cannot
        // stall ffmpeg; check throws on a nonzero exit.
        return process.inputStream.readBytes().also { check(process.waitFor() == 0) }
    }

    private fun open(project: String): ActivityController<VideoStickersActivity> {
        val stickers = Robolectric.buildActivity(VideoStickersActivity::class.java,
            Intent(app, VideoStickersActivity::class.java).putExtra("projectID", project)).setup()
        awaitMain { stickers.get().findViewById<View>(R.id.img_audio).takeIf { it.isShown } } // the video has loaded
        return stickers
    }

    /**
     * Down, then a move by (dx, dy) 50 ms later and up 10 ms after that, all with the same down
     * time: no offset makes a tap, an offset a drag.
     */
    private fun tap(view: View, x: Float, y: Float, time: Long, dx: Float = 0f, dy: Float = 0f) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0))
    }

    /**
     * Clicks the view with that id in whichever dialog is the latest.
     */
    private fun setting(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    @Test
    fun stickersFromTheServerArePlacedSavedReopenedAndExportedToTheGallery() {
        LocalServer.start(File("stubs/server"))
        validateNetwork()
        addVideoDecoder()
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        // The ad units come with the remote configuration, which the next start applies.
        awaitMain { PhUtils.getConfigString("ad_unit_admob_banner", "").ifEmpty { null } }
        PhUtils.initialize(app)
        val project = newStickersProject()

        val screen = open(project)
        val stickers = screen.get()
        // The container's first child is a group, and that group's own first child is awaited as
        // the AdView.
        val banner = stickers.findViewById<ViewGroup>(R.id.banner_container).getChildAt(0) as ViewGroup
        awaitMain { banner.getChildAt(0) as? AdView }
        val catalogue = stickers.findViewById<RecyclerView>(R.id.stickers_recycler_view)
        awaitMain { catalogue.getChildAt(0).findViewById<ImageView>(R.id.stickerImage).drawable as? GifDrawable } // the preview
        // The premium sticker places nothing. It opens the premium screen with the source
        // get_sticker, and only the free sticker tapped next shows up.
        catalogue.getChildAt(2).performClick() // a premium sticker
        assertEquals("get_sticker", shadowOf(stickers).nextStartedActivity.getStringExtra(PremiumRouteApi.ARG_SOURCE))
        val stickerView = stickers.findViewById<StickerView>(R.id.stickerView)
        catalogue.getChildAt(0).performClick()
        awaitMain { stickerView.stickers.takeIf { it.size == 1 } }
        catalogue.getChildAt(1).performClick()
        val heart = awaitMain { stickerView.stickers.getOrNull(1) }

        // The heart is moved on the first frame, the move pasted to all frames, then the heart sent behind the star.
        val centre = floatArrayOf(heart.width / 2f, heart.height / 2f).also { heart.matrix.mapPoints(it) }
        // Drags the heart 40 px right and 20 px down. Two taps 100 ms apart on its new centre then
        // bring up the dialog that setting() uses.
        tap(stickerView, centre[0], centre[1], 0, 40f, 20f)
        tap(stickerView, centre[0] + 40, centre[1] + 20, 1000)
        tap(stickerView, centre[0] + 40, centre[1] + 20, 1100)
        setting(R.id.setting_paste_all)
        tap(stickerView, centre[0] + 40, centre[1] + 20, 3000)
        tap(stickerView, centre[0] + 40, centre[1] + 20, 3100)
        setting(R.id.setting_send_back)
        // Copied now, as the value every frame's matrix must hold after the reopen.
        val moved = Matrix(heart.matrix)
        // Takes the screen through its whole shutdown; what it saved on the way is what the reopen
        // reads.
        screen.pause().stop().destroy()
        // Meanwhile the system clears the app's cache: the project fetches its animations again.
        app.cacheDir.listFiles()!!.forEach { it.deleteRecursively() }

        val reopened = open(project).get()
        val placed = awaitMain { reopened.findViewById<StickerView>(R.id.stickerView).stickers.takeIf { it.size == 2 } }
        // The heart was added second; after being sent back, it comes first.
        assertEquals(listOf("heart", "star"), placed.map { it.stickerProperties.animName })
        // Paste-all gave every frame the moved matrix, not only the first.
        assertTrue(placed[0].stickerProperties.matrixList.all { it == moved })

        reopened.findViewById<View>(R.id.img_options).performClick()
        setting(R.id.setting_export)
        setting(R.id.btn_export_ok)
        // The happy moment asks for a rating first; the user closes the dialog, then sees the video.
        awaitMain { (reopened.supportFragmentManager.findFragmentByTag("RATE_DIALOG") as DialogFragment?)?.dialog }.cancel()
        val viewer = awaitMain { shadowOf(reopened).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
        val video = File(app.cacheDir, "video.mp4")
        app.contentResolver.openInputStream(viewer.data!!)!!.use { input -> video.outputStream().use { input.copyTo(it) } }
        // The sixth frame: the moved heart is drawn on the video (in video pixels: half the screen's).
        val frame = ffmpeg("-i", video.path, "-vf", "select=eq(n\\,5)", "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-")
        val heartCentre = floatArrayOf(heart.width / 2f, heart.height / 2f).also { moved.mapPoints(it) }
        // Row-major offset of the pixel, three bytes each. For example, a centre at (100, 80) on
        // screen is pixel (50, 40), so the offset is (40 x 160 + 50) x 3 = 19,350.
        val at = ((heartCentre[1] / 2).toInt() * 160 + (heartCentre[0] / 2).toInt()) * 3
        val pink = intArrayOf(233, 30, 99) // the heart's colour
        // and 255 turns the signed byte into 0..255; each channel must lie within 12 of the pink.
        for (channel in 0..2) assertEquals(pink[channel].toFloat(), (frame[at + channel].toInt() and 255).toFloat(), 12f)
    }
}
