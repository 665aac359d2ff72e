/*
 * Follows a photo from home's create sheet through cropping, drawing and animation to an exported
 * video, and also covers a cancelled picker. The native graphics mode decodes, draws and samples
 * real pixels. Each screen is built from the intent the previous screen started. The extras
 * checked at each hand-off (aspect ratio, image uri, points, animations, size) are what carry the
 * work forward. The exported video is read back through MediaStoreStandIn and measured with
 * FFprobe.
 */
package com.welledor.ig

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.arthenica.ffmpegkit.FFprobeKit
import com.canhub.cropper.BitmapUtils
import com.canhub.cropper.CropImageView
import com.telriro.premium.base.relaunch.RelaunchActivity
import com.telriro.premiumhelper.awaitMain
import com.welledor.ig.activities.PhotoAnimationActivity
import com.welledor.ig.activities.PhotoCropActivity
import com.welledor.ig.activities.PhotoDrawingActivity
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoFlowTest {

    /**
     * Declared as a getter, so each use reads the application of the sandbox running the current
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Home's create sheet opens the crop screen, which opens the system picker at once; gives both. */
    private fun openCrop(): Pair<PhotoCropActivity, Intent> {
        // The intent comes from the create sheet's edit-photo item. Setup alone makes the crop
        // screen start the GET_CONTENT picker that is checked next.
        val crop = Robolectric.buildActivity(PhotoCropActivity::class.java, openFromCreateSheet(R.id.edit_photo)).setup().get()
        val pick = shadowOf(crop).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        return crop to pick
    }

    /**
     * Sends touch events in the view's own coordinates, with a move every 10 pixels along one row
     * and all times zero. The x values are truncated to Int, and a fromX above toX sends no moves
     * at all.
     */
    private fun stroke(view: View, fromX: Float, toX: Float, y: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0))
        for (x in fromX.toInt()..toX.toInt() step 10) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x.toFloat(), y, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, y, 0))
    }

    @Test
    fun noImagePickedClosesTheCropScreen() {
        val (crop, pick) = openCrop()
        // A cancelled picker with no data must finish the crop screen without starting anything.
        shadowOf(crop).receiveResult(pick, Activity.RESULT_CANCELED, null)
        assertTrue(crop.isFinishing)
        assertNull(shadowOf(crop).nextStartedActivity)
    }

    @Test
    fun photoFromHomeIsCroppedDrawnAnimatedAndExportedAsAVideo() {
        // The cropper asks the GPU (EGL) for its largest texture, which Robolectric can't answer:
        // it gets the size it falls back to where the query fails.
        BitmapUtils::class.java.getDeclaredField("mMaxTextureSize").apply { isAccessible = true }.setInt(null, 2048)
        // Registers MediaStoreStandIn under the media store authority, so the exported video is
        // saved to a cache file and read back from it.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)

        // The picker returns a photo the user has; it is cropped at 16:9.
        val (crop, pick) = openCrop()
        val photo = File(app.cacheDir, "photo.jpg")
        // A 400 by 500 blue photo is taller than 16:9, so the crop changes its ratio, and the blue
        // shows between the strokes in the drawing check.
        val bitmap = Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Waits until the crop view holds the picked uri before a ratio is chosen.
        awaitMain { crop.findViewById<CropImageView>(R.id.cropImageView).imageUri }
        // lyt_crop_4 is the ratio option that the next screen reports as 16:9.
        crop.findViewById<View>(R.id.lyt_crop_4).performClick()
        crop.findViewById<View>(R.id.nav_ok).performClick()
        val cropped = awaitMain { shadowOf(crop).nextStartedActivity }
        assertEquals(PhotoDrawingActivity::class.java.name, cropped.component?.className)
        assertEquals("16:9", cropped.getStringExtra("aspectRatio"))
        val image = BitmapFactory.decodeFile(cropped.getParcelableExtra<Uri>("uri")!!.path)
        // 16/9 is about 1.778, for example 400 by 225. The 0.02 tolerance allows for the width and
        // height being rounded to whole pixels.
        assertEquals(16 / 9f, image.width / image.height.toFloat(), 0.02f)

        // Two strokes, the second with another animation, shown and listed as layers.
        val drawing = Robolectric.buildActivity(PhotoDrawingActivity::class.java, cropped).setup().get()
        val drawingView = drawing.findViewById<View>(R.id.drawingView)
        // Runs pending layout so the drawing view has its size before strokes arrive.
        shadowOf(Looper.getMainLooper()).idle()
        stroke(drawingView, 50f, 250f, 50f)
        drawing.findViewById<View>(R.id.nav_path_settings).performClick()
        val settings = ShadowDialog.getLatestDialog()
        // Animation 2 applies to the next stroke, so listAnimations reads 0 and then 2.
        settings.findViewById<Spinner>(R.id.spinner_animation).setSelection(2)
        shadowOf(Looper.getMainLooper()).idle()
        settings.dismiss()
        stroke(drawingView, 50f, 250f, 150f)

        val shot = Bitmap.createBitmap(drawingView.width, drawingView.height, Bitmap.Config.ARGB_8888)
        drawingView.draw(Canvas(shot))
        // The first stroke runs along y 50 from x 50 to 250 and shows yellow at x 150. At y 100,
        // between the two strokes, the blue photo shows through.
        assertEquals(Color.YELLOW, shot.getPixel(150, 50))
        assertTrue(Color.blue(shot.getPixel(150, 100)) > 200)
        drawing.findViewById<View>(R.id.nav_layers).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The layers list has one row per stroke.
        assertEquals(2, drawing.findViewById<RecyclerView>(R.id.layers_recycler_view).childCount)

        drawing.findViewById<View>(R.id.nav_ok).performClick()
        // The drawing screen starts the animation screen for a result, and the saved video later
        // answers that request.
        val paths = shadowOf(drawing).nextStartedActivityForResult.intent
        assertEquals(listOf("0", "2"), paths.getStringArrayListExtra("listAnimations"))
        assertEquals(2, (paths.getSerializableExtra("listPoints") as List<*>).size)
        // nw and nh keep the crop's 16:9 ratio. The defaults 0 and 1 make a missing extra give a
        // ratio of 0 and fail the check.
        assertEquals(16 / 9f, paths.getIntExtra("nw", 0) / paths.getIntExtra("nh", 1).toFloat(), 0.01f)
        assertEquals(cropped.getParcelableExtra<Uri>("uri"), paths.getParcelableExtra("imageUri"))

        // The animation exports; a free user's watermark checkbox offers premium.
        val animation = Robolectric.buildActivity(PhotoAnimationActivity::class.java, paths).setup().get()
        val export = animation.findViewById<View>(R.id.nav_export)
        // Waits until the export button is both shown and clickable before pressing it.
        awaitMain { export.takeIf { it.isShown && it.isClickable } }.performClick()
        // The user takes a moment over the dialog, while the export button hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val dialog = ShadowDialog.getLatestDialog()
        val watermark = dialog.findViewById<CheckBox>(R.id.watermark_checkbox)
        // For a free user, ticking the watermark box starts RelaunchActivity and the box stays
        // checked.
        watermark.performClick()
        assertTrue(watermark.isChecked)
        assertEquals(RelaunchActivity::class.java.name, shadowOf(animation).nextStartedActivity.component?.className)
        // Quality 0 and two loops give the output checked at the end: 854 by 480 with 60 frames.
        dialog.findViewById<Spinner>(R.id.spinner_quality).setSelection(0)
        dialog.findViewById<EditText>(R.id.edit_loops).setText("2")
        dialog.findViewById<View>(R.id.btn_export_ok).performClick()
        // The wait ends when the animation screen finishes, after which its result code is read.
        awaitMain { animation.takeIf { it.isFinishing } }
        assertEquals(Activity.RESULT_OK, shadowOf(animation).resultCode)

        // The saved video returns to the drawing screen, which plays it after the rating dialog is closed.
        shadowOf(drawing).receiveResult(paths, Activity.RESULT_OK, shadowOf(animation).resultIntent)
        awaitMain { (drawing.supportFragmentManager.findFragmentByTag("RATE_DIALOG") as DialogFragment?)?.dialog }.cancel()
        // Only an ACTION_VIEW start is taken, so other starts are skipped. Its data is the uri of
        // the saved media item.
        val saved = awaitMain { shadowOf(drawing).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }.data!!
        val video = File(app.cacheDir, "video.mp4")
        // The video is copied out through the content resolver, because FFprobe is given a file
        // path.
        app.contentResolver.openInputStream(saved)!!.use { input -> video.outputStream().use { input.copyTo(it) } }
        val stream = FFprobeKit.getMediaInformation(video.path).mediaInformation.streams[0].allProperties
        // Stream 0 is taken to be the video stream.
        assertEquals(listOf(854, 480, 60), listOf("width", "height", "nb_frames").map { stream.getInt(it) })
    }
}
