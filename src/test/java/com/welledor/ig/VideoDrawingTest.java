/*
 * Draws on three frames of a video project and checks that the strokes survive reopening.
 * makeProject builds a project with the ffmpeg command line, and openDrawing opens it and waits
 * for layout. stroke sends touches through the window at the view's coordinates scaled by the
 * zoom. Frame 1 gets a teal free line that is undone and redone, frame 2 a three-corner polygon,
 * and frame 3 a circle. The reopened screen must hold the same path types, colour and corners,
 * show the line's pixels, and start the play screen for a result.
 */
package com.welledor.ig;

import static com.telriro.premiumhelper.PremiumTestSupportKt.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.welledor.ig.activities.VideoAnimationActivity;
import com.welledor.ig.activities.VideoDrawingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoDrawingTest {

    /** A project as VideoCropActivity imports one: its video, its numbered frames and its metadata. */
    static String makeProject() throws Exception {
        VideoProjectManager manager = new VideoProjectManager(RuntimeEnvironment.getApplication());
        String id = manager.createNewProject("video");
        String dir = manager.getProjectPath(id);
        // lavfi's testsrc makes a one-second 160 by 120 clip at 10 frames a second. It is written
        // both as the project's mp4 and as ten JPEG frames from img0001.jpg. ffmpeg must be on the
        // PATH, and inheritIO puts its errors in the test log.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10",
                "-c:v", "mpeg4", dir + id + ".mp4", dir + "img%04d.jpg").inheritIO().start();
        // The exit code must be 0 before the metadata is written.
        assertEquals(0, ffmpeg.waitFor());
        // Records 10 frames at 160 by 120, matching the clip generated above.
        manager.setVideoData(id, 10, 160, 120, 1000);
        return id;
    }

    /** The project opened as the projects list opens it, once its first frame shows. */
    static VideoDrawingActivity openDrawing(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDrawingActivity.class).putExtra("projectID", id);
        VideoDrawingActivity activity = Robolectric.buildActivity(VideoDrawingActivity.class, intent).setup().get();
        // A width above zero means the drawing view has been laid out, so the strokes land at real
        // positions.
        awaitMain(() -> activity.findViewById(R.id.drawingView).getWidth() > 0 ? true : null);
        return activity;
    }

    /**
     * A finger down at the first point of the view, moved through the others and lifted at the last: given to the
     * window as the touch screen gives it, so the layouts around the view see the gesture first.
     */
    static void stroke(View view, float... xy) {
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        // The window receives positions after the parent's scale, so at zoom 2 a point at view x
        // 10 is sent 20 pixels right of the origin.
        float scale = ((View) view.getParent()).getScaleX(); // the zoom layout's zoom, on the frame around the view
        View window = view.getRootView();
        long t = SystemClock.uptimeMillis();
        // With two points (length 4), i 0 is DOWN at the first point, i 2 is MOVE at the second,
        // and i 4 is UP at the second again through min(i, length-2). A single point gives DOWN
        // then UP at the same spot, which is a tap.
        for (int i = 0; i <= xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int at = Math.min(i, xy.length - 2);
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, origin[0] + xy[at] * scale, origin[1] + xy[at + 1] * scale, 0));
        }
        // 100 ms of looper time lets the work the gesture posted run before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static int drawnPixel(VideoDrawingActivity activity, int x, int y) {
        // Samples the bitmap of drawingImageView, not of drawingView. It fails with
        // ClassCastException if that drawable is not a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.drawingImageView)).getDrawable()).getBitmap().getPixel(x, y);
    }

    @Test
    public void drawsOnTwoFramesWithTwoToolsAndReopensAsSaved() throws Exception {
        String id = makeProject();
        VideoDrawingActivity activity = openDrawing(id);
        View drawingView = activity.findViewById(R.id.drawingView);
        // The colour that the palette's color_1 is expected to draw in.
        int teal = Color.parseColor("#1fe0ce");

        // Frame 1: a free line in a colour of the palette, undone and redone.
        activity.findViewById(R.id.color_1).performClick();
        stroke(drawingView, 20, 20, 40, 30, 60, 40, 80, 50, 100, 60);
        activity.findViewById(R.id.tool_undo).performClick();
        // Undo leaves frame 0's path list empty. Redo must then restore the line at (60, 40), a
        // point the stroke passes through.
        assertEquals(0, activity.list_all_paths.get(0).size());
        activity.findViewById(R.id.tool_redo).performClick();
        assertEquals(teal, drawnPixel(activity, 60, 40));

        // Frame 2, picked in the strip: a polygon of three taps.
        RecyclerView strip = activity.findViewById(R.id.frames_recycler_view);
        strip.getLayoutManager().findViewByPosition(1).performClick();
        // The change of frame comes through posted work, so the test waits for currentPosition
        // instead of reading it at once.
        awaitMain(() -> activity.currentPosition == 1 ? true : null);
        ((Spinner) activity.findViewById(R.id.spinner_path_type)).setSelection(1);
        // Each single-point stroke is a tap that adds a corner, and confirming after three taps
        // gives the 3 points checked on reopening.
        stroke(drawingView, 20, 100);
        stroke(drawingView, 140, 100);
        stroke(drawingView, 140, 20);
        activity.findViewById(R.id.tool_confirm_polygon).performClick();

        // Frame 3: a circle dragged out from its centre.
        strip.getLayoutManager().findViewByPosition(2).performClick();
        awaitMain(() -> activity.currentPosition == 2 ? true : null);
        ((Spinner) activity.findViewById(R.id.spinner_path_type)).setSelection(2);
        // A drag from (80, 60) to (110, 60) with path type 2 is read back as CIRCLE.
        stroke(drawingView, 80, 60, 90, 60, 100, 60, 110, 60);

        // Reopened, the project holds and shows its strokes as drawn.
        activity.finish();
        // Reopening by the same id must read back what the first screen stored.
        VideoDrawingActivity reopened = openDrawing(id);
        ScribblVideoPath line = reopened.list_all_paths.get(0).get(0);
        ScribblVideoPath polygon = reopened.list_all_paths.get(1).get(0);
        assertEquals(CustomPath.PathType.FREE_DRAW, line.getPathType());
        assertEquals(teal, line.getColor());
        assertEquals(CustomPath.PathType.POLYGON, polygon.getPathType());
        assertEquals(3, polygon.getPath().getPoints().size());
        assertEquals(CustomPath.PathType.CIRCLE, reopened.list_all_paths.get(2).get(0).getPathType());
        assertEquals(teal, drawnPixel(reopened, 60, 40));

        reopened.findViewById(R.id.fab_play).performClick();
        ShadowActivity.IntentForResult play = shadowOf(reopened).getNextStartedActivityForResult();
        // The play button starts VideoAnimationActivity for a result with request code 14.
        assertEquals(14, play.requestCode);
        assertEquals(VideoAnimationActivity.class.getName(), play.intent.getComponent().getClassName());
    }
}
