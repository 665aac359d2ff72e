/*
 * Drives the export path end to end under Robolectric with native graphics, so bitmaps hold real
 * pixels. A project from VideoDrawingTest's helpers gets one stroke, and the play button starts
 * the animation screen for a result, whose export dialog is then confirmed. The exported video is
 * read back through the content resolver, and an ffmpeg process on the host pulls out its first
 * frame for a pixel comparison with the project's first source image. The result is then handed
 * back to the drawing screen, which must show the rate dialog before it opens the video.
 */
package com.welledor.ig;

import static com.telriro.premiumhelper.PremiumTestSupportKt.awaitMain;
import static com.welledor.ig.VideoDrawingTest.makeProject;
import static com.welledor.ig.VideoDrawingTest.openDrawing;
import static com.welledor.ig.VideoDrawingTest.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.welledor.ig.activities.VideoAnimationActivity;
import com.welledor.ig.activities.VideoDrawingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoExportTest {

    @Test
    public void exportsTheStrokesOverTheVideoAndOpensIt() throws Exception {
        String id = makeProject();
        VideoDrawingActivity drawing = openDrawing(id);
        stroke(drawing.findViewById(R.id.drawingView), 20, 20, 60, 40, 100, 60);
        drawing.findViewById(R.id.fab_play).performClick();
        // Keeps the started intent. It builds the animation screen next, and passed to
        // receiveResult later it lets Robolectric match the result to the drawing screen's pending
        // request.
        ShadowActivity.IntentForResult play = shadowOf(drawing).getNextStartedActivityForResult();
        VideoAnimationActivity animation = Robolectric.buildActivity(VideoAnimationActivity.class, play.intent).setup().get();

        // A free user can't take the watermark off.
        animation.findViewById(R.id.nav_export).performClick();
        Dialog export = ShadowDialog.getLatestDialog();
        CheckBox watermark = export.findViewById(R.id.watermark_checkbox);
        watermark.performClick();
        assertTrue(watermark.isChecked());
        export.findViewById(R.id.btn_export_ok).performClick();
        // The lambda gives null until the screen is finishing, so the wait lasts until the export
        // has ended the animation screen.
        awaitMain(() -> animation.isFinishing() ? true : null);
        assertEquals(Activity.RESULT_OK, shadowOf(animation).getResultCode());
        Intent result = shadowOf(animation).getResultIntent();

        // The gallery's video holds the yellow stroke over the first frame, and the frame elsewhere.
        File video = File.createTempFile("export", ".mp4");
        try (InputStream in = animation.getContentResolver().openInputStream(Uri.parse(result.getStringExtra("savedVideoURI")))) {
            Files.copy(in, video.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // Writes only the first frame as a PNG beside the video; -y lets it overwrite, and
        // inheritIO sends ffmpeg's errors to the test output.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i", video.getPath(), "-vframes", "1", video + ".png").inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        Bitmap exported = BitmapFactory.decodeFile(video + ".png");
        Bitmap source = BitmapFactory.decodeFile(new VideoProjectManager(animation).getProjectPath(id) + "img0001.jpg");
        // (60, 40) is the stroke's middle point, between (20, 20) and (100, 60). There the
        // source's blue is above 200, while the export has blue under 50 and red and green above
        // 200, so yellow covers it.
        assertTrue(Color.blue(source.getPixel(60, 40)) > 200 && Color.blue(exported.getPixel(60, 40)) < 50);
        assertTrue(Color.red(exported.getPixel(60, 40)) > 200 && Color.green(exported.getPixel(60, 40)) > 200);
        // (140, 100) lies off the stroke, so its green must stay within 30 of the source's.
        assertEquals(Color.green(source.getPixel(140, 100)), Color.green(exported.getPixel(140, 100)), 30);

        // Back in the editor: the happy moment's rate dialog, then the video opens.
        shadowOf(drawing).receiveResult(play.intent, Activity.RESULT_OK, result);
        DialogFragment rate = awaitMain(() -> (DialogFragment) drawing.getSupportFragmentManager().findFragmentByTag("RATE_DIALOG"));
        rate.getDialog().findViewById(R.id.rate_dialog_dismiss_button).performClick();
        Intent view = awaitMain(() -> shadowOf(drawing).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(result.getStringExtra("savedVideoURI"), view.getData().toString());
    }
}
