package com.welledor.ig

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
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

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * A photo in the device's storage, as the system picker returns it.
     */
    private fun photo(width: Int, height: Int): Uri {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val file = File(app.cacheDir, "photo.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun pickCropsAtTheChosenRatioAndOpensDrawing() {
        // The cropper asks the GPU (EGL) for its largest texture, which Robolectric can't answer:
        // it gets the size it falls back to where the query fails.
        BitmapUtils::class.java.getDeclaredField("mMaxTextureSize").apply { isAccessible = true }.setInt(null, 2048)
        val crop = Robolectric.buildActivity(PhotoCropActivity::class.java).setup().get()
        val permissions = shadowOf(crop).lastRequestedPermission
        shadowOf(app).grantPermissions(*permissions.requestedPermissions)
        crop.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions,
            IntArray(permissions.requestedPermissions.size))

        val pick = shadowOf(crop).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(crop).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo(400, 500)))
        val cropView = crop.findViewById<CropImageView>(R.id.cropImageView)
        awaitMain { cropView.imageUri }

        crop.findViewById<View>(R.id.lyt_crop_4).performClick()
        crop.findViewById<View>(R.id.nav_ok).performClick()
        val drawing = awaitMain { shadowOf(crop).nextStartedActivity?.takeIf { it.component != null } }
        assertEquals(PhotoDrawingActivity::class.java.name, drawing.component?.className)
        assertEquals("16:9", drawing.getStringExtra("aspectRatio"))
        val cropped = BitmapFactory.decodeFile(drawing.getParcelableExtra<Uri>("uri")!!.path)
        assertEquals(16 / 9f, cropped.width / cropped.height.toFloat(), 0.02f)
    }

    private fun stroke(view: View, fromX: Float, toX: Float, y: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0))
        for (x in fromX.toInt()..toX.toInt() step 10) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x.toFloat(), y, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, y, 0))
    }

    @Test
    fun drawsPathsWithTheirSettingsAndHandsThemToTheAnimation() {
        val photo = photo(400, 500)
        val drawing = Robolectric.buildActivity(PhotoDrawingActivity::class.java, Intent()
            .putExtra("uri", photo).putExtra("aspectRatio", "4:5")).setup().get()
        val drawingView = drawing.findViewById<View>(R.id.drawingView)
        shadowOf(Looper.getMainLooper()).idle()
        stroke(drawingView, 50f, 250f, 100f)

        drawing.findViewById<View>(R.id.nav_path_settings).performClick()
        val settings = ShadowDialog.getLatestDialog()
        settings.findViewById<Spinner>(R.id.spinner_animation).setSelection(2)
        shadowOf(Looper.getMainLooper()).idle()
        settings.dismiss()
        stroke(drawingView, 50f, 250f, 300f)

        val shot = Bitmap.createBitmap(drawingView.width, drawingView.height, Bitmap.Config.ARGB_8888)
        drawingView.draw(Canvas(shot))
        assertEquals(Color.YELLOW, shot.getPixel(150, 100))
        assertTrue(Color.blue(shot.getPixel(150, 200)) > 200)

        drawing.findViewById<View>(R.id.nav_layers).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, drawing.findViewById<RecyclerView>(R.id.layers_recycler_view).childCount)

        drawing.findViewById<View>(R.id.nav_ok).performClick()
        val animation = shadowOf(drawing).nextStartedActivityForResult.intent
        assertEquals(PhotoAnimationActivity::class.java.name, animation.component?.className)
        assertEquals(listOf("0", "2"), animation.getStringArrayListExtra("listAnimations"))
        assertEquals(2, (animation.getSerializableExtra("listPoints") as List<*>).size)
        assertEquals(4 / 5f, animation.getIntExtra("nw", 0) / animation.getIntExtra("nh", 1).toFloat(), 0.01f)
        assertEquals(photo, animation.getParcelableExtra("imageUri"))

        val video = "content://media/external_primary/video/media/1"
        shadowOf(drawing).receiveResult(animation, Activity.RESULT_OK, Intent().putExtra("savedVideoURI", video))
        // The happy moment asks for a rating first; the user closes the dialog.
        awaitMain { (drawing.supportFragmentManager.findFragmentByTag("RATE_DIALOG") as DialogFragment?)?.dialog }.cancel()
        val player = awaitMain { shadowOf(drawing).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
        assertEquals(video, player.dataString)
    }

    @Test
    fun animatesThePathsAndExportsARealVideoToTheGallery() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        val lines = arrayListOf(100f, 300f).map { y ->
            PointFListSerialized().apply { points = ArrayList((50..250 step 10).map { PointFSerialized(it.toFloat(), y) }) }
        }
        val settings = arrayListOf(2, 5).map { PathSettings().apply { color = Color.YELLOW; size = 20f; animation = it; loop = true } }
        val animation = Robolectric.buildActivity(PhotoAnimationActivity::class.java, Intent()
            .putExtra("aspectRatio", "4:5").putExtra("nw", 400).putExtra("nh", 500)
            .putExtra("listPoints", ArrayList(lines)).putExtra("listPathSettings", ArrayList(settings))
            .putStringArrayListExtra("listAnimations", arrayListOf("2", "5")).putExtra("finalDelay", 0)
            .putExtra("imageUri", photo(400, 500))).setup().get()
        val export = animation.findViewById<View>(R.id.nav_export)
        awaitMain { export.takeIf { it.isShown && it.isClickable } }.performClick()
        // The user takes a moment over the dialog, while the export button hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val dialog = ShadowDialog.getLatestDialog()
        val watermark = dialog.findViewById<CheckBox>(R.id.watermark_checkbox)
        watermark.performClick()
        assertTrue(watermark.isChecked)
        assertEquals(RelaunchActivity::class.java.name, shadowOf(animation).nextStartedActivity.component?.className)
        dialog.findViewById<Spinner>(R.id.spinner_quality).setSelection(0)
        dialog.findViewById<EditText>(R.id.edit_loops).setText("2")
        dialog.findViewById<View>(R.id.btn_export_ok).performClick()

        awaitMain { animation.takeIf { it.isFinishing } }
        assertEquals(Activity.RESULT_OK, shadowOf(animation).resultCode)
        val saved = Uri.parse(shadowOf(animation).resultIntent.getStringExtra("savedVideoURI"))
        val video = File(app.cacheDir, "video.mp4")
        app.contentResolver.openInputStream(saved)!!.use { input -> video.outputStream().use { input.copyTo(it) } }
        val stream = FFprobeKit.getMediaInformation(video.path).mediaInformation.streams[0].allProperties
        assertEquals(684, stream.getInt("width"))
        assertEquals(854, stream.getInt("height"))
        assertEquals(60, stream.getInt("nb_frames"))
    }
}
