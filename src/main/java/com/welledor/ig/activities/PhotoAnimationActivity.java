/*
 * Plays a looping preview of animated strokes over an optional photo, then exports it as an MP4
 * copied into the device's media collection. Once the drawing view is laid out, WorkOperation
 * loads thirty watermark frames, sets totalFrames and passes each path's points to PathGenerator
 * together with the shared godPaths and godSettings lists; startAnimation then cycles those lists
 * into the view at about 30 fps until exitFlag becomes 1. Export is a chain: the options dialog
 * fixes resolution and loop count, LongOperation draws one frame into frameBitmap, and saveImage
 * writes it as a numbered JPEG and starts the next LongOperation until every frame is written.
 * FFmpegKit then encodes the frames and SaveToGallery copies the result. Frame counters, bitmaps
 * and path lists are plain fields shared by the UI thread, the preview thread and these background
 * tasks; leaving returns RESULT_CANCELED, and a finished save returns RESULT_OK with the media
 * URI.
 */
package com.welledor.ig.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Statistics;
import com.welledor.ig.PathGenerator;
import com.welledor.ig.PathSettings;
import com.welledor.ig.PointFListSerialized;
import com.welledor.ig.PointFSerialized;
import com.welledor.ig.R;
import com.welledor.ig.Utils;
import com.welledor.ig.VideoProjectManager;
import com.welledor.ig.base.BaseActivity;
import com.welledor.ig.utils.FileUtils;
import com.welledor.ig.utils.PhUtils;
import com.welledor.ig.views.PhotoDrawingViewOut;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PhotoAnimationActivity extends BaseActivity {

    PhotoDrawingViewOut drawingView;
    ImageView exportButton, logoView, backButton;
    ProgressDialog progressDialog;
    /**
     * Replaced on every export frame: LongOperation recycles the previous one and draws the view
     * into a new one, and saveImage then swaps that for the export-size copy it compresses.
     */
    Bitmap frameBitmap;                 // bitmap of current frame
    String logTag = "Animation";        // Tag for logging
    /**
     * The outer index is the path, in listPoints order, and the inner index is the frame, from 0
     * to totalFrames - 1; the preview and the export both read entry [path][frame] and leave out a
     * path whose inner list has no entry at that frame.
     */
    private ArrayList<ArrayList<Path>> godPaths;            // stores paths for all frames
    private ArrayList<ArrayList<PathSettings>> godSettings; // stores settings for all frames

    Bitmap tempBitmap;

    /**
     * Recomputed in WorkOperation as (finalDelay + 1) * 30, so it is always a multiple of 30 from
     * then on; the initial 30 only holds until that task runs.
     */
    public int totalFrames = 30;                                       //  total frames in final video
    /**
     * Filled with up to 30 scaled asset frames; the preview and the export both read it with an
     * index that wraps back to 0 at 30, so they rely on all 30 loading.
     */
    private ArrayList<Bitmap> list_watermark;           //  stores watermarks
    public boolean showWatermark = true;                //  shows watermark or not
    /**
     * Read by the preview thread once per frame. It is set to 1 by animateHide, saveVideo, the
     * toolbar home item and a successful save, and this class never sets it back to 0.
     */
    int exitFlag = 0;                                   //  stops the preview loop and marks the activity as leaving

    /**
     * The next frame to render during export. It selects the entry read from each godPaths list
     * and, plus one, the JPEG number, so frame 0 is written as img001.jpg.
     */
    int frameIndex = 0;                                 //  to track frameIndex
    /**
     * Advanced together with frameIndex in saveImage and wrapped to 0 at 30.
     */
    int watermarkIndex = 0;                             //  watermarkIndex to track frame specific watermark
    /**
     * Replaced by the export dialog's loop count, which falls back to 5 for empty, non-numeric or
     * non-positive input.
     */
    int videoLoops = 5;                                 //  number of times the animation is repeated in the video
    /**
     * Example: 60 frames with 5 loops gives 60 / 30 * 5 = 10 seconds; the encoding percentage in
     * executeCmd is measured against videoSeconds * 30 frames.
     */
    int videoSeconds;                                   //   videoSeconds calculated as (total frames/fps)*videoLoops
    String videoName;                                   //   unique video name
    String videoPath;                                   //   unique video path
    /**
     * Set by setExportDimensions from the aspect ratio and chosen quality, then rounded up to even
     * values.
     */
    int exportWidth, exportHeight;                      //   video output resolution
    /**
     * Decides in animateHide whether shrinking the export button ends the activity: while true,
     * the button only shrinks, and the dialog's dismiss listener grows it back.
     */
    boolean dialogOpen = false;                         //   flag to check if an alert is being shown

    /**
     * Read from the nw and nh extras; each watermark asset is stretched to exactly this size.
     */
    int frameWidth, frameHeight;                        //   frame dimensions passed in by the caller

    float density;                                      //   screen density

    /**
     * Stored as the negated x_adjustment and y_adjustment extras, 0 when an extra is absent.
     */
    public int x_adjustment;
    public int y_adjustment;

    Context context;
    // For Layout Control and Animation

    private Toolbar toolbar;
    ConstraintLayout constraintLayout;

    /**
     * Shrinks the view to zero scale over 150 ms after the given delay. When the shrink ends and
     * the export dialog is not open, it hides the view, stops the preview through exitFlag and
     * finishes with RESULT_CANCELED, so leaving waits for the animation. With the dialog open, the
     * view stays visible at zero scale and unclickable until animateShow restores it.
     */
    private void animateHide(final View target, long delay) {
        ensureAnimatorScale();
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(target, "scaleY", (float) 1, (float) 0);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(target, "scaleX", (float) 1, (float) 0);

        animatorSet.setDuration(150);
        animatorSet.setStartDelay(delay);
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Blocks taps on the shrinking button, so it cannot be triggered again in the
                // middle of the animation.
                target.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!dialogOpen) {
                    target.setVisibility(View.GONE);
                    target.setClickable(true);
                    exitFlag = 1;
                    Intent returnIntent = new Intent();
                    PhotoAnimationActivity.this.setResult(Activity.RESULT_CANCELED, returnIntent);
                    PhotoAnimationActivity.this.finish();
                    // Passing 0, 0 removes the window transition, so the button animation is the
                    // only visible exit effect.
                    PhotoAnimationActivity.this.overridePendingTransition(0, 0);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
    }

    /**
     * Grows the view from zero to full scale over 150 ms with an overshoot; the view becomes
     * visible when the animation starts and clickable only when it ends.
     */
    private void animateShow(final View target, long delay) {
        ensureAnimatorScale();
        // A view that is not shown is snapped to zero scale first, so it does not flash at full
        // size when made visible; the export button starts out GONE in onCreate.
        if (!target.isShown()) {
            target.animate().scaleY(0).scaleX(0).setDuration(0);
        }
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(target, "scaleY", (float) 0, (float) 1);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(target, "scaleX", (float) 0, (float) 1);

        animatorSet.setDuration(150);
        animatorSet.setStartDelay(delay);
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.setInterpolator(new OvershootInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                target.setVisibility(View.VISIBLE);
                target.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                target.setClickable(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
    }

    // make sure animations work on all devices/modes

    void ensureAnimatorScale() {
        // The global setting is read with a default of 0 when absent, which also differs from 1
        // and so also triggers the override below.
        float scale = Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        if (scale != 1.0f) {
            // ValueAnimator.setDurationScale is reached by reflection and forced to 1. The 150 ms
            // button animations, and with them the finish step in animateHide, then run at normal
            // speed in this process. Any failure is swallowed and the system scale stays in
            // effect.
            try {
                Class<?> valueAnimatorClass = Class.forName("android.animation.ValueAnimator");
                Method method = valueAnimatorClass.getMethod("setDurationScale", float.class);
                method.invoke(null, 1.0f);
            } catch (Throwable e) {
                // reflection not available, keep the system scale
            }
        }
    }

    //send paths and settings data from here

    private class WorkOperation extends AsyncTask<String, Void, String> {
        /**
         * Runs off the UI thread: it loads the watermarks, sets totalFrames from the finalDelay
         * extra and runs one redraw method per path, and its return value is ignored.
         * onPostExecute then starts the preview on the UI thread, so the preview never begins
         * before every path has been processed.
         */
        @Override
        protected String doInBackground(String... params) {

            // assuming 30 fps, used to add watermarks
            for (int i = 0; i < 30; i++) {
                try {
                    // Asset names run from watermark/wm_00.png to wm_29.png; %02d pads the loop
                    // index to two digits.
                    String filename = "watermark/wm_" + String.format(Locale.ENGLISH, "%02d", i) + ".png";
                    AssetManager assetManager = getAssets();
                    InputStream inputStream = assetManager.open(filename);
                    Bitmap b_tmp = BitmapFactory.decodeStream(inputStream);
                    // The scale ignores the asset's own aspect ratio and forces the frame size
                    // taken from the extras.
                    Bitmap wm = Bitmap.createScaledBitmap(b_tmp, frameWidth, frameHeight, true); // create a scaled out watermark
                    list_watermark.add(wm);
                } catch (IOException e) {
                    // A missing or unreadable asset is only logged, which leaves the watermark
                    // list shorter than 30.
                    e.printStackTrace();
                }
            }

            // totalFrames calculation 30fps assumed
            int finalDelay = getIntent().getExtras().getInt("finalDelay", 0);
            // Frames come in whole seconds at 30 fps: finalDelay 0 gives 30 frames and finalDelay
            // 2 gives 90.
            totalFrames = (finalDelay + 1) * 30;
            logText("total frames : " + totalFrames);

            // The listAnimations and listPathSettings extras are read by the same index as
            // listPoints, so each needs at least as many entries as there are point lists.
            animations = getIntent().getExtras().getStringArrayList("listAnimations");

            pathSettingsList = (ArrayList<PathSettings>) getIntent().getExtras().getSerializable("listPathSettings");
            // The generator receives the shared godPaths and godSettings lists and the frame
            // count; each setLists call below points it at one path's points and settings before
            // that path's redraw method runs.
            pathGenerator = new PathGenerator(godPaths, godSettings, totalFrames);
            for (int i = 0; i < pointLists.size(); i++) {

                // One pass per point list. The flag is compared as the strings "0" to "9", and any
                // other value matches no branch, so that path gets no redraw call.
                points = pointLists.get(i).getPoints();
                pathSettings = pathSettingsList.get(i);
                pathGenerator.setLists(points, pathSettings);

                // the animation flag of each path selects how its frames are generated
                if (animations.get(i).equalsIgnoreCase("0")) {
                    pathGenerator.redrawAnimateStatic();
                } else if (animations.get(i).equalsIgnoreCase("1")) {
                    pathGenerator.redrawAnimateBlink();
                } else if (animations.get(i).equalsIgnoreCase("2")) {
                    pathGenerator.redrawAnimateRotate();
                } else if (animations.get(i).equalsIgnoreCase("3")) {
                    pathGenerator.redrawAnimateScale();
                } else if (animations.get(i).equalsIgnoreCase("4")) {
                    pathGenerator.redrawAnimateMove();
                } else if (animations.get(i).equalsIgnoreCase("5")) {
                    pathGenerator.redrawAnimateFill();
                } else if (animations.get(i).equalsIgnoreCase("6")) {
                    pathGenerator.redrawAnimateToAndFro();
                } else if (animations.get(i).equalsIgnoreCase("7")) {
                    pathGenerator.redrawAnimateTrail();
                } else if (animations.get(i).equalsIgnoreCase("8")) {
                    pathGenerator.redrawAnimateWiggle();
                } else if (animations.get(i).equalsIgnoreCase("9")) {
                    pathGenerator.redrawAnimateJitter();
                }
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // then start looping animation
            startAnimation();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }


    // Loop the animation(on total frames), till it's not saved it

    private void startAnimation() {
        //loop animation
        Thread t_animate = new Thread(new Runnable() {
            @Override
            public void run() {
                // animateIndex picks the frame and w_index picks the watermark. They wrap
                // separately, at totalFrames and at 30, and stay in step because totalFrames is a
                // multiple of 30.
                int animateIndex = 0;
                int w_index = 0;
                // Because animateIndex resets to 0 when it reaches totalFrames, this condition
                // stays true once the loop is entered, and the exitFlag check is the way out.
                while (animateIndex < totalFrames) {
                    if (exitFlag == 1) {
                        return;
                    }
                    List<Path> frame_paths = new ArrayList<>();
                    List<PathSettings> frame_settings = new ArrayList<>();
                    // Gathers frame animateIndex of every path; an index that is missing for one
                    // path is logged, and the loop continues with the remaining paths.
                    for (int j = 0; j < godPaths.size(); j++) {
                        try {
                            frame_paths.add(godPaths.get(j).get(animateIndex));
                            frame_settings.add(godSettings.get(j).get(animateIndex));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The lists and the watermark are handed to the view from this thread, and
                    // only invalidate is posted to the UI thread, which then redraws with whatever
                    // the view holds at that moment.
                    drawingView.setList(frame_paths);
                    drawingView.setSettings(frame_settings);
                    drawingView.setWaterMark(list_watermark.get(w_index));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            drawingView.invalidate();
                        }
                    });
                    animateIndex++;
                    if (animateIndex == totalFrames) {
                        // Wraps the frame index so the preview repeats: with 60 frames it plays 0
                        // to 59 and then starts again at 0.
                        animateIndex = 0;
                    }
                    w_index++;
                    if (w_index == 30) {
                        w_index = 0;
                    }
                    // The fixed 33 ms sleep (1000 / 30 ≈ 33.3) sets the pace, so the real rate is
                    // slightly under 30 fps once the time spent building each frame is added.
                    try {
                        //sleep till next frame
                        //30fps = 33ms
                        Thread.sleep(33);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        drawingView.clearDrawing();
                    }
                });
            }
        });
        t_animate.start();
    }


    //  Rendering is done here, sequentially by each frame
    private class LongOperation extends AsyncTask<String, Void, String> {

        /**
         * Renders export frame frameIndex by loading that frame's paths, settings and watermark
         * into the view, then posting a task that draws the view into a new bitmap. That task and
         * onPostExecute both go onto the main thread's queue in that order, so frameBitmap holds
         * the new frame by the time saveImage reads it.
         */
        @Override
        protected String doInBackground(String... params) {
            List<Path> frame_paths = new ArrayList<>();
            List<PathSettings> frame_settings = new ArrayList<>();
            for (int j = 0; j < godPaths.size(); j++) {
                try {
                    frame_paths.add(godPaths.get(j).get(frameIndex));
                    frame_settings.add(godSettings.get(j).get(frameIndex));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            drawingView.setList(frame_paths);
            drawingView.setSettings(frame_settings);
            // The watermark comes from watermarkIndex, which saveImage advances alongside
            // frameIndex and wraps at 30.
            drawingView.setWaterMark(list_watermark.get(watermarkIndex));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    drawingView.invalidate();
                    // Recycling the previous frame before allocating the next keeps only one
                    // full-size frame in memory; System.gc then asks the runtime to collect the
                    // freed memory.
                    if (frameBitmap != null) {
                        frameBitmap.recycle();
                        frameBitmap = null;
                        System.gc();
                    }
                    // The bitmap takes the view's on-screen size, and saveImage scales it to the
                    // export size later. draw() paints the view's current state directly, without
                    // waiting for the invalidate above.
                    frameBitmap = Bitmap.createBitmap(drawingView.getWidth(), drawingView.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(frameBitmap);
                    drawingView.draw(canvas);
                }
            });

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, which saveImage needs because it updates the progress dialog
            // before starting its writer thread.
            saveImage();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    // Render Frame model
    private void saveImage() {
        // Shows progress as a percentage of totalFrames; for example, frameIndex 31 of 60 gives 30
        // * 100 / 60 = 50.
        final int progress = (frameIndex - 1) * 100 / totalFrames;
        progressDialog.setMessage(getString(R.string.preparing) + "   " + progress + getString(R.string.percent_done));

        // The JPEG is written on its own thread. That thread then starts either the next
        // LongOperation or, after the last frame, the encoding, so the export runs as a chain that
        // handles one frame at a time.
        final Thread t = new Thread(new Runnable() {
            public void run() {
                // Three-digit numbering from 1 (img001.jpg for frameIndex 0) matches the
                // img%03d.jpg input pattern in saveFfmpeg.
                String number = String.format(Locale.ENGLISH, "%03d", frameIndex + 1);
                OutputStream fos = null;
                try {
                    fos = new FileOutputStream(new File(imagesFolder.getPath(), "img" + number + ".jpg"));
                    // The view-size bitmap is replaced by the export-size copy before compression,
                    // so every JPEG is exactly exportWidth by exportHeight; quality 100 is the
                    // highest JPEG setting.
                    frameBitmap = scaleBitmap(frameBitmap, exportWidth, exportHeight);
                    frameBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    // A failed write is only logged; the chain still moves on to the next frame,
                    // so that number is missing from the sequence.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                logText("Saved img" + number);
                frameIndex++;
                // Stop test: with 60 frames, frames 0 to 59 are written, and the increment after
                // frame 59 reaches 60, which hands over to saveFfmpeg.
                if (frameIndex < totalFrames) {
                    new LongOperation().execute("");
                } else {
                    saveFfmpeg();
                }
                watermarkIndex++;
                if (watermarkIndex == 30) {
                    watermarkIndex = 0;
                }
            }
        });
        t.start();
    }

    /**
     * Stretches bm to exactly width by height by drawing it through a scale matrix onto a new
     * bitmap with the same config. The x and y factors are computed separately, so a source with
     * another aspect ratio is distorted; 1080 × 1080 to 720 × 720 scales both axes by 0.667.
     * Filtering, anti-aliasing and dithering smooth the resampled pixels, and bm itself is not
     * modified.
     */
    private static Bitmap scaleBitmap(Bitmap bm, int width, int height) {
        Bitmap bmap = Bitmap.createBitmap(width, height, bm.getConfig());
        float scaleWidth = ((float) width) / bm.getWidth();
        float scaleHeight = ((float) height) / bm.getHeight();
        Matrix scaleMatrix = new Matrix();
        // Scaling around the origin (0, 0) keeps the top-left corner fixed, so drawing bm at 0, 0
        // fills the new bitmap exactly.
        scaleMatrix.setScale(scaleWidth, scaleHeight, 0, 0);
        Canvas canvas = new Canvas(bmap);
        canvas.setMatrix(scaleMatrix);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bm, 0, 0, paint);
        return bmap;
    }


    // Hidden art shown from the export dialog

    List<String> fndArt = new ArrayList<>();

    /**
     * Fills fndArt with fourteen multi-line text frames for showFnd; it is called once, from
     * onCreate.
     */
    private void initFnd() {
        fndArt.add("\u2800\u2800\u2800\u2800\u28c0\u28e4\n\n\u2800\u2800\u2800\u2800\u28ff\u283f\u28f6\n\n\u2800\u2800\u2800\u2800\u28ff\u28ff\u28c0\n\n\u2800\u2800\u2800\u28f6\u28f6\u28ff\u283f\u281b\u28f6\n\n\u2824\u28c0\u281b\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ed\u28ff\u28e4\n\n\u2812\u2800\u2800\u2800\u2809\u28ff\u28ff\u28ff\u28ff\u2800\u2800\u2809\u28c0\n\n\u2800\u2824\u28e4\u28e4\u28c0\u28ff\u28ff\u28ff\u28ff\u28c0\u2800\u2800\u28ff\n\n\u2800\u2800\u281b\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ed\u28f6\u2809\n\n\u2800\u2800\u2800\u2824\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u28ed\u28ff\u28ff\u28ff\u2800\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u28c9\u28ff\u28ff\u283f\u2800\u283f\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u28ff\u28ff\u2800\u2800\u2800\u28ff\u28ff\u28e4\n\n\u2800\u2800\u2800\u28c0\u28ff\u28ff\u2800\u2800\u2800\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u28ff\u28ff\u28ff\u2800\u2800\u2800\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u28ff\u28ff\u281b\u2800\u2800\u2800\u2809\u28ff\u28ff\n\n\u2800\u2800\u2800\u2809\u28ff\u2800\u2800\u2800\u2800\u2800\u281b\u28ff\n\n\u2800\u2800\u2800\u2800\u28ff\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u28db\u2800\u2800\u2800\u2800\u2800\u2800\u281b\u283f\u283f\u283f\n\n\u2800\u2800\u2800\u281b\u281b");
        fndArt.add("\u2800\u2800\u2800\u2800\u28c0\u28e4\n\n\u2800\u2800\u2800\u2800\u28ff\u283f\u28f6\n\n\u2800\u2800\u2800\u2800\u28ff\u28ff\u28c0\n\n\u2800\u2800\u2800\u28f6\u28f6\u28ff\u283f\u281b\u28f6\n\n\u2824\u28c0\u281b\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ed\u28ff\u28e4\n\n\u2812\u2800\u2800\u2800\u2809\u28ff\u28ff\u28ff\u28ff\u2800\u2800\u2809\u28c0\n\n\u2800\u2824\u28e4\u28e4\u28c0\u28ff\u28ff\u28ff\u28ff\u28c0\u2800\u2800\u28ff\n\n\u2800\u2800\u281b\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ed\u28f6\u2809\n\n\u2800\u2800\u2800\u2824\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u28ed\u28ff\u28ff\u28ff\u2800\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u28c9\u28ff\u28ff\u283f\u2800\u283f\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u28ff\u28ff\u2800\u2800\u2800\u28ff\u28ff\u28e4\n\n\u2800\u2800\u2800\u28c0\u28ff\u28ff\u2800\u2800\u2800\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u28ff\u28ff\u28ff\u2800\u2800\u2800\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u28ff\u28ff\u281b\u2800\u2800\u2800\u2809\u28ff\u28ff\n\n\u2800\u2800\u2800\u2809\u28ff\u2800\u2800\u2800\u2800\u2800\u281b\u28ff\n\n\u2800\u2800\u2800\u2800\u28ff\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u28db\u2800\u2800\u2800\u2800\u2800\u2800\u281b\u283f\u283f\u283f\n\n\u2800\u2800\u2800\u281b\u281b");
        fndArt.add("\u2800\u2800\u2800\u2800\u28c0\u28e4\n\n\u2800\u2800\u2800\u2800\u28ff\u283f\u28f6\n\n\u2800\u2800\u2800\u2800\u28ff\u28ff\u28c0\n\n\u2800\u2800\u2800\u28f6\u28f6\u28ff\u283f\u281b\u28f6\n\n\u2824\u28c0\u281b\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ed\u28ff\u28e4\n\n\u2812\u2800\u2800\u2800\u2809\u28ff\u28ff\u28ff\u28ff\u2800\u2800\u2809\u28c0\n\n\u2800\u2824\u28e4\u28e4\u28c0\u28ff\u28ff\u28ff\u28ff\u28c0\u2800\u2800\u28ff\n\n\u2800\u2800\u281b\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ed\u28f6\u2809\n\n\u2800\u2800\u2800\u2824\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u28ed\u28ff\u28ff\u28ff\u2800\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u28c9\u28ff\u28ff\u283f\u2800\u283f\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u28ff\u28ff\u2800\u2800\u2800\u28ff\u28ff\u28e4\n\n\u2800\u2800\u2800\u28c0\u28ff\u28ff\u2800\u2800\u2800\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u28ff\u28ff\u28ff\u2800\u2800\u2800\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u28ff\u28ff\u281b\u2800\u2800\u2800\u2809\u28ff\u28ff\n\n\u2800\u2800\u2800\u2809\u28ff\u2800\u2800\u2800\u2800\u2800\u281b\u28ff\n\n\u2800\u2800\u2800\u2800\u28ff\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u28db\u2800\u2800\u2800\u2800\u2800\u2800\u281b\u283f\u283f\u283f\n\n\u2800\u2800\u2800\u281b\u281b");
        fndArt.add("\u2800\u2800\u2800\u28c0\u28f6\u28c0\n\n\u2800\u2800\u2800\u2812\u28db\u28ed\n\n\u2800\u2800\u2800\u28c0\u283f\u28ff\u28f6\n\n\u2800\u28e4\u28ff\u2824\u28ed\u28ff\u28ff\n\n\u28e4\u28ff\u28ff\u28ff\u281b\u28ff\u28ff\u2800\u28c0\n\n\u2800\u28c0\u2824\u28ff\u28ff\u28f6\u28e4\u28d2\u28db\n\n\u2809\u2800\u28c0\u28ff\u28ff\u28ff\u28ff\u28ed\u2809\n\n\u2800\u2800\u28ed\u28ff\u28ff\u283f\u283f\u28ff\n\n\u2800\u28f6\u28ff\u28ff\u281b\u2800\u28ff\u28ff\n\n\u28e4\u28ff\u28ff\u2809\u2824\u28ff\u28ff\u283f\n\n\u28ff\u28ff\u281b\u2800\u283f\u28ff\u28ff\n\n\u28ff\u28ff\u28e4\u2800\u28ff\u28ff\u283f\n\n\u2800\u28ff\u28ff\u28f6\u2800\u28ff\u28ff\u28f6\n\n\u2800\u2800\u281b\u28ff\u2800\u283f\u28ff\u28ff\n\n\u2800\u2800\u2800\u28c9\u28ff\u2800\u28ff\u28ff\n\n\u2800\u2836\u28f6\u283f\u281b\u2800\u2809\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u28c0\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u28f6\u28ff\u283f");
        fndArt.add("\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28e4\u28ff\u28ff\u2836\u2800\u2800\u28c0\u28c0\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u28c0\u28c0\u28e4\u28e4\u28f6\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n\n\u2800\u2800\u28c0\u28f6\u28e4\u28e4\u283f\u2836\u283f\u283f\u283f\u28ff\u28ff\u28ff\u28c9\u28ff\u28ff\n\n\u283f\u28c9\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u281b\u28e4\u28ff\u28ff\u28ff\u28c0\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2809\u28ff\u28ff\u28ff\u28ff\u28f6\u28e4\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28e4\u28ff\u28ff\u28ff\u28ff\u283f\u28db\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\u281b\u28ff\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28f6\u28ff\u28ff\u283f\u2800\u28ff\u28ff\u28ff\u281b\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\u2800\u2800\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u283f\u283f\u28ff\u2800\u2800\u28ff\u28f6\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u281b\u2800\u2800\u28ff\u28ff\u28f6\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2809\u28ff\u28ff\u2824\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u283f\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28c0\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28f6\u28ff");
        fndArt.add("\u2800\u2800\u28c0\n\n\u2800\u283f\u28ff\u28ff\u28c0\n\n\u2800\u2809\u28ff\u28ff\u28c0\n\n\u2800\u2800\u281b\u28ff\u28ed\u28c0\u28c0\u28e4\n\n\u2800\u2800\u28ff\u28ff\u28ff\u28ff\u28ff\u281b\u283f\u28f6\u28c0\n\n\u2800\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u2800\u2800\u2800\u28c9\u28f6\n\n\u2800\u2800\u2809\u28ff\u28ff\u28ff\u28ff\u28c0\u2800\u2800\u28ff\u2809\n\n\u2800\u2800\u2800\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n\n\u2800\u28c0\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u283f\n\n\u2800\u28ff\u28ff\u28ff\u283f\u2809\u28ff\u28ff\u28ff\u28ff\n\n\u2800\u28ff\u28ff\u283f\u2800\u2800\u28ff\u28ff\u28ff\u28ff\n\n\u28f6\u28ff\u28ff\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\n\n\u281b\u28ff\u28ff\u28c0\u2800\u2800\u2800\u28ff\u28ff\u28ff\u28ff\u28f6\u28c0\n\n\u2800\u28ff\u28ff\u2809\u2800\u2800\u2800\u2809\u2809\u2809\u281b\u281b\u283f\u28ff\u28f6\n\n\u2800\u2800\u28ff\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28c0\u28ff\n\n\u2800\u2800\u28ff\u28ff\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2809\u2809\n\n\u28c0\u28f6\u28ff\u281b");
        fndArt.add("\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28c0\u28c0\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\u28e4\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28e4\u28e4\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2809\u28ff\u28ff\u28ff\u28f6\u28ff\u28ff\u28ff\u28f6\u28f6\u28e4\u28f6\u28f6\u2836\u281b\u2809\u2809\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u28e4\u28ff\u283f\u28ff\u28ff\u28ff\u28ff\u28ff\u2800\u2800\u2809\u2800\u2800\u2800\u2800\u2800\u2800\n\n\u281b\u28ff\u28e4\u28e4\u28c0\u28e4\u283f\u2809\u2800\u2809\u28ff\u28ff\u28ff\u28ff\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\n\n\u2800\u2809\u2809\u2809\u2809\u2809\u2800\u2800\u2800\u2800\u2809\u28ff\u28ff\u28ff\u28c0\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28f6\u28ff\u28ff\u28ff\u28ff\u28ff\u2800\u2800\u2800\u2800\u2800\u2800\u2800\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u2800\u2800\u2800\u2800\u2800\u2800\u2800\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u281b\u2800\u2800\u2800\u2800\u2800\u2800\u2800\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u28db\u28ff\u28ff\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28f6\u28ff\u28ff\u281b\u283f\u28ff\u28ff\u28ff\u28f6\u28e4\u2800\u2800\u2800\u2800\u2800\u2800\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u281b\u2809\u2800\u2800\u2800\u281b\u283f\u28ff\u28ff\u28f6\u28c0\u2800\u2800\u2800\u2800\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28c0\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2809\u281b\u283f\u28f6\u28e4\u2800\u2800\n\n\u2800\u2800\u2800\u2800\u2800\u281b\u283f\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28c0\u28ff\u28ff\u283f\u2800\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u281b\u2809\u2809\u2800");
        fndArt.add("\u2800\u2800\u2800\u2800\u2800\u28e4\u28f6\u28f6\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\u28ff\u28c0\u28c0\n\n\u2800\u2800\u2800\u2800\u2800\u28c0\u28f6\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n\n\u28e4\u28f6\u28c0\u283f\u2836\u28ff\u28ff\u28ff\u283f\u28ff\u28ff\u28ff\u28ff\n\n\u2809\u283f\u28ff\u28ff\u283f\u281b\u2809\u2800\u28ff\u28ff\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2809\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\u28ff\u28e4\u28e4\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28e4\u28f6\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u28c0\u28ff\u28ff\u28ff\u28ff\u28ff\u283f\u28ff\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u28c0\u28ff\u28ff\u28ff\u283f\u2809\u2800\u2800\u28ff\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u28ff\u28ff\u283f\u2809\u2800\u2800\u2800\u2800\u283f\u28ff\u28ff\u281b\n\n\u2800\u2800\u2800\u2800\u281b\u28ff\u28ff\u28c0\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u28c0\n\n\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\u2800\u2800\u2800\u2800\u2800\u283f\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u2809\u28ff\u28ff\u2800\u2800\u2800\u2800\u2800\u2800\u2809\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u2800\u2800\u2800\u2800\u2800\u2800\u28c0\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u28c0\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u2824\u28ff\u283f\u283f\u283f");
        fndArt.add("\u2800\u2800\u2800\u2800\u28c0\n\n\u2800\u2800\u28f6\u28ff\u283f\u2800\u2800\u2800\u28c0\u2800\u28e4\u28e4\n\n\u2800\u28f6\u28ff\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\u281b\u281b\u283f\u28e4\u28c0\n\n\u28f6\u28ff\u28e4\u28e4\u28e4\u28e4\u28e4\u28ff\u28ff\u28ff\u28c0\u28e4\u28f6\u28ed\u28ff\u28f6\u28c0\n\n\u2809\u2809\u2809\u281b\u281b\u283f\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u281b\u281b\u283f\u283f\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\u28ff\u28ff\u283f\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u283f\u28ff\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ed\u28ff\u28ff\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28e4\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u283f\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\u28ff\u28ff\u283f\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2809\u28ff\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2809\u28ff\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2809\u28ff\u281b\u283f\u28ff\u28e4\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28c0\u28ff\u2800\u2800\u2800\u28ff\u28ff\u28e4\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u2800\u2800\u2800\u28f6\u28ff\u281b\u2809\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28e4\u28ff\u28ff\u2800\u2800\u2809\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2809");
        fndArt.add("\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28e4\u28f6\n\n\u2800\u2800\u2800\u2800\u2800\u28c0\u28c0\u2800\u28f6\u28ff\u28ff\u2836\n\n\u28f6\u28ff\u283f\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28e4\u28e4\n\n\u2800\u2809\u2836\u28f6\u28c0\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u283f\u28ff\u28e4\u28c0\n\n\u2800\u2800\u2800\u28ff\u28ff\u283f\u2809\u28ff\u28ff\u28ff\u28ff\u28ed\u2800\u2836\u283f\u283f\n\n\u2800\u2800\u281b\u281b\u283f\u2800\u2800\u28ff\u28ff\u28ff\u28c9\u283f\u28ff\u2836\n\n\u2800\u2800\u2800\u2800\u2800\u28e4\u28f6\u28ff\u28ff\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u2812\n\n\u2800\u2800\u2800\u2800\u28c0\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\u281b\u28ed\u28ed\u2809\n\n\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ed\u28e4\u28ff\u281b\n\n\u2800\u2800\u2800\u2800\u2800\u281b\u283f\u28ff\u28ff\u28ff\u28ed\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u2809\u281b\u283f\u28f6\u28e4\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u28c0\u28ff\u2800\u2800\u28f6\u28f6\u283f\u283f\u283f\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u281b\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u28ed\u28f6");
        fndArt.add("\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28e4\u28e4\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\n\n\u2800\u2800\u28f6\u2800\u2800\u28c0\u28e4\u28f6\u28e4\u28c9\u28ff\u28ff\u28e4\u28c0\n\n\u2824\u28e4\u28ff\u28e4\u28ff\u283f\u283f\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28c0\n\n\u2800\u281b\u283f\u2800\u2800\u2800\u2800\u2809\u28ff\u28ff\u28ff\u28ff\u28ff\u2809\u281b\u283f\u28ff\u28e4\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u283f\u28ff\u28ff\u28ff\u281b\u2800\u2800\u2800\u28f6\u283f\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28c0\u28ff\u28ff\u28ff\u28ff\u28e4\u2800\u28ff\u283f\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28f6\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u283f\u28ff\u28ff\u28ff\u28ff\u28ff\u283f\u2809\u2809\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2809\u28ff\u28ff\u28ff\u28ff\u283f\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\u2809\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28db\u28ff\u28ed\u28f6\u28c0\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u2809\u281b\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u2800\u2800\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28c9\u2800\u28f6\u283f\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28f6\u28ff\u283f\n\n\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u281b\u283f\u281b\u2800\u2800\u2800");
        fndArt.add("\u2800\u2800\u2800\u28f6\u28ff\u28f6\n\n\u2800\u2800\u2800\u28ff\u28ff\u28ff\u28c0\n\n\u2800\u28c0\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n\n\u28f6\u28ff\u281b\u28ed\u28ff\u28ff\u28ff\u28ff\n\n\u281b\u281b\u281b\u28ff\u28ff\u28ff\u28ff\u283f\n\n\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\n\n\u2800\u2800\u28c0\u28ed\u28ff\u28ff\u28ff\u28ff\u28c0\n\n\u2800\u2824\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u2809\n\n\u2800\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u2809\n\n\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n\n\u28ff\u28ff\u28f6\u28ff\u28ff\n\n\u2809\u281b\u28ff\u28ff\u28f6\u28e4\n\n\u2800\u2800\u2809\u283f\u28ff\u28ff\u28e4\n\n\u2800\u2800\u28c0\u28e4\u28ff\u28ff\u28ff\n\n\u2800\u2812\u283f\u281b\u2809\u283f\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u28c0\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u28f6\u283f\u283f\u281b");
        fndArt.add("\u2800\u2800\u2800\u28f6\u28ff\u28f6\n\n\u2800\u2800\u2800\u28ff\u28ff\u28ff\u28c0\n\n\u2800\u28c0\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n\n\u28f6\u28ff\u281b\u28ed\u28ff\u28ff\u28ff\u28ff\n\n\u281b\u281b\u281b\u28ff\u28ff\u28ff\u28ff\u283f\n\n\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\n\n\u2800\u2800\u28c0\u28ed\u28ff\u28ff\u28ff\u28ff\u28c0\n\n\u2800\u2824\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u2809\n\n\u2800\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u2809\n\n\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n\n\u28ff\u28ff\u28f6\u28ff\u28ff\n\n\u2809\u281b\u28ff\u28ff\u28f6\u28e4\n\n\u2800\u2800\u2809\u283f\u28ff\u28ff\u28e4\n\n\u2800\u2800\u28c0\u28e4\u28ff\u28ff\u28ff\n\n\u2800\u2812\u283f\u281b\u2809\u283f\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u28c0\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u28f6\u283f\u283f\u281b");
        fndArt.add("\u2800\u2800\u2800\u28f6\u28ff\u28f6\n\n\u2800\u2800\u2800\u28ff\u28ff\u28ff\u28c0\n\n\u2800\u28c0\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n\n\u28f6\u28ff\u281b\u28ed\u28ff\u28ff\u28ff\u28ff\n\n\u281b\u281b\u281b\u28ff\u28ff\u28ff\u28ff\u283f\n\n\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\n\n\u2800\u2800\u28c0\u28ed\u28ff\u28ff\u28ff\u28ff\u28c0\n\n\u2800\u2824\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u2809\n\n\u2800\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u2809\n\n\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n\n\u28ff\u28ff\u28f6\u28ff\u28ff\n\n\u2809\u281b\u28ff\u28ff\u28f6\u28e4\n\n\u2800\u2800\u2809\u283f\u28ff\u28ff\u28e4\n\n\u2800\u2800\u28c0\u28e4\u28ff\u28ff\u28ff\n\n\u2800\u2812\u283f\u281b\u2809\u283f\u28ff\n\n\u2800\u2800\u2800\u2800\u2800\u28c0\u28ff\u28ff\n\n\u2800\u2800\u2800\u2800\u28f6\u283f\u283f\u281b");
    }

    /**
     * Animates fndArt in the given TextView on a background thread. There are 44 passes; each
     * builds a string from the list, posts it to the view and sleeps 65 ms, so the run lasts at
     * least 44 × 65 = 2860 ms before the view is hidden. The count field carries across passes: a
     * pass shows an empty string when count reaches 5 × i or 5 × i + 4, and only the second match
     * resets count to 0.
     */
    private void showFnd(final TextView dialog_text_fnd) {
        new Thread(new Runnable() {
            int count = 0;

            @Override
            public void run() {
                count = 0;
                for (int i = 0; i < 44; i++) {
                    String temp = "";
                    try {
                        for (String line : fndArt) {
                            count++;
                            if (count != 1) {
                                temp = temp + line + "\n";
                            }
                            if (count == (5 * i)) {
                                temp = "";
                                break;
                            }
                            if (count == (i * 5) + 4) {
                                count = 0;
                                temp = "";
                                break;
                            }
                        }

                        final String finalTemp = temp;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog_text_fnd.setText(finalTemp);
                            }
                        });
                        try {
                            Thread.sleep(65);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog_text_fnd.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    // export and as ffmpeg cmd

    Uri videoUri;       // the saved video uri
    File videoFile;     // the saved video file

    /**
     * Builds the FFmpeg command that turns the numbered JPEGs into the MP4. -loop 1 repeats the
     * image sequence without end and -t cuts the output at videoSeconds, so 60 frames with 5 loops
     * gives five 2-second passes in a 10-second video. -y overwrites an existing file of the same
     * name, and -qscale:v 1 asks the mpeg4 encoder for its finest quantizer.
     */
    private void saveFfmpeg() {
        videoSeconds = totalFrames / 30 * videoLoops;
        videoName = "Scribbl_" + getUniqueID();
        // save_folder is joined without a separator, so it has to end with one. The name comes
        // from getUniqueID, which gives the same value for exports in the same year, day of month,
        // hour and minute.
        videoPath = projectManager.save_folder + videoName + ".mp4";
        String[] command = {
                "-y",
                "-loop",
                "1",
                "-framerate",
                "30",
                "-i",
                "" + new File(imagesFolder, "img" + "%03d" + ".jpg").getPath(),
                "-c:v",
                "mpeg4",
                "-qscale:v",
                "1",
                "-t",
                "" + videoSeconds,
                "" + videoPath};

        executeCmd(command);

    }

    private void executeCmd(String[] command) {
        // FFmpegKit's statistics callback is global: it is installed here for this run and cleared
        // to null once the session completes.
        FFmpegKitConfig.enableStatisticsCallback(new com.arthenica.ffmpegkit.StatisticsCallback() {
            public void apply(Statistics statistics) {
                // Percentage is encoded frames over expected frames; for example, frame 150 of a
                // 10-second video gives 150 * 100 / 300 = 50.
                final int i = (int) (statistics.getVideoFrameNumber() * 100 / (videoSeconds * 30.0F));
                runOnUiThread(() -> {
                    // A number is shown only for 1 to 100; 0 at the very start, or anything above
                    // 100, shows the plain rendering text.
                    if (i > 0 && i <= 100) {
                        progressDialog.setMessage(getString(R.string.rendering) + "   " + i + getString(R.string.percent_done));
                    } else {
                        progressDialog.setMessage(getString(R.string.rendering));
                    }
                });

            }
        });

        // The arguments are joined with single spaces, so the frame folder and the output path
        // must not contain spaces, or FFmpeg would read them as separate arguments.
        FFmpegKit.executeAsync(String.join(" ", command), session -> {

            // Only a successful run goes on to the media copy. Cancel or failure just dismisses
            // the progress dialog, leaving the JPEG frames in imagesFolder.
            if (ReturnCode.isSuccess(session.getReturnCode())) {

                // SUCCESS
                new SaveToGallery().execute();

            } else if (ReturnCode.isCancel(session.getReturnCode())) {

                // CANCEL
                Log.i(logTag, "Async command execution cancelled by user.");
                // Dialog changes are posted to the UI thread from the session completion callback.
                runOnUiThread(() -> progressDialog.dismiss());

            } else {

                // FAILURE
                Log.i(logTag, String.format("Async command execution failed with returnCode=%s.", session.getReturnCode()));
                runOnUiThread(() -> progressDialog.dismiss());
            }

            FFmpegKitConfig.enableStatisticsCallback(null);
        });
    }


    /**
     * Removes the rendered frames and the intermediate MP4 once the media collection holds its own
     * copy; videoFile is assigned in SaveToGallery, which runs before this.
     */
    private void deleteExportImagesAndVideo() {
        if (imagesFolder.exists()) {
            FileUtils.deleteDirectory(imagesFolder);
        }
        if (videoFile.exists()) {
            videoFile.delete();
        }
    }

    /**
     * Copies the encoded MP4 into the shared video collection and returns null when the copy
     * fails, so onPostExecute can tell failure from success by the result.
     */
    private class SaveToGallery extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            ContentValues values = new ContentValues();
            ContentResolver resolver = getContentResolver();
            // Kept in a field so deleteExportImagesAndVideo can remove the intermediate file after
            // the copy.
            videoFile = new File(videoPath);
            // adding it to resolver
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 (Q), the row names a DCIM subfolder through RELATIVE_PATH, and
                // the media provider chooses where the file is placed.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Scribbl");
                values.put(MediaStore.MediaColumns.TITLE, videoName);
                values.put(MediaStore.Images.Media.DISPLAY_NAME, videoName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                // DATE_ADDED is in seconds, hence the division of the millisecond clock by 1000.
                values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                Uri uri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                videoUri = resolver.insert(uri, values);
            } else {
                // Before Q, the target folder is created directly in external storage, and its
                // absolute file path goes into the DATA column of the inserted row.
                String folderToSave = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DCIM + "/Scribbl";
                File tempFile = new File(folderToSave);
                if (!tempFile.exists()) {
                    tempFile.mkdirs();
                }
                File fileToBeAdded = new File(folderToSave, videoName + ".mp4");
                values.put(MediaStore.Images.Media.TITLE, videoName);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, videoName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                values.put(MediaStore.MediaColumns.DATA, fileToBeAdded.getAbsolutePath());
                values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                videoUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            }

            try {
                // The bytes are streamed into the new media row through its file descriptor, 8 KB
                // at a time; read returns -1 at end of file, which ends the loop.
                ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(videoUri, "w");
                FileOutputStream os = new FileOutputStream(pfd.getFileDescriptor());
                File outputFile = new File(videoFile.getAbsolutePath());
                FileInputStream inputStream = null;
                inputStream = new FileInputStream(outputFile);
                //copy byte to byte from file stream to gallery stream
                byte[] buffer = new byte[8192];
                int count = 0;
                while ((count = inputStream.read(buffer)) > 0) {
                    os.write(buffer, 0, count);
                }
                os.close();
                inputStream.close();
                pfd.close();

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception during the copy deletes the inserted row, if one exists, so no
                // empty entry is left in the collection, and null reports the failure.
                if (videoUri != null) {
                    getContentResolver().delete(videoUri, null, null);
                }
                return null;
            }

            // mark the gallery entry as no longer pending
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear();
                // On Q and later, the row is updated with IS_PENDING 0 only after the copy has
                // succeeded.
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                getContentResolver().update(videoUri, values, null, null);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // On failure, only the progress dialog is closed; the activity stays open and the
            // frames and the MP4 are left on disk.
            if (result == null) {
                progressDialog.dismiss();
                return;
            }
            // Success path: confirm with a toast, delete the temporary files, close the dialog,
            // stop the preview, and finish with RESULT_OK and the media URI under the
            // savedVideoURI key.
            showToast(getString(R.string.saved));
            deleteExportImagesAndVideo();
            progressDialog.dismiss();
            exitFlag = 1;
            PhUtils.ignoreNextAppStart();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("savedVideoURI", videoUri.toString());
            PhotoAnimationActivity.this.setResult(Activity.RESULT_OK, returnIntent);
            PhotoAnimationActivity.this.finish();
            PhotoAnimationActivity.this.overridePendingTransition(0, 0);
        }
    }

    // Export Options
    ArrayList<PointFSerialized> points;         // each point list data is stored here
    /**
     * Read from the listPoints extra in onCreate; its size sets how many paths WorkOperation
     * processes.
     */
    ArrayList<PointFListSerialized> pointLists; // point lists are stored/retrieved from here
    PathSettings pathSettings;                  // stores the settings for each the points
    ArrayList<String> animations;               // all the animation flags are stored here
    ArrayList<PathSettings> pathSettingsList;   // pathSettings are stored here
    PathGenerator pathGenerator;                // generates path (calls the specific animation packages)

    /**
     * Starts the export. Setting exitFlag makes the preview thread return at its next frame, so it
     * stops feeding the view while LongOperation renders frames, starting from the current
     * frameIndex.
     */
    private void saveVideo() {
        hideKeyboard();
        progressDialog.show();
        exitFlag = 1;
        new LongOperation().execute("");
    }

    /**
     * Builds and shows the export dialog. Setting dialogOpen before animateHide makes the export
     * button only shrink instead of ending the activity. The dismiss listener clears the flag and
     * grows the button back whether the dialog closes through OK or through cancel. OK copies
     * quality and loop count into fields and calls saveVideo.
     */
    private void showExportOptions() {

        dialogOpen = true;                                                      // flag to make sure goback is not called, during alert
        animateHide(exportButton, 40);                                          // hide export button first , then show dialog


        final Dialog dialog_activity_export = new Dialog(PhotoAnimationActivity.this);
        dialog_activity_export.requestWindowFeature(Window.FEATURE_NO_TITLE);   // remove titlebar for dialog
        dialog_activity_export.setCancelable(true);
        dialog_activity_export.setContentView(R.layout.dialog_export);          // set xml layout
        dialog_activity_export.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT); // make width = screen width and height height according to contents

        final Button dialog_button_ok = (Button) dialog_activity_export.findViewById(R.id.btn_export_ok);               // get export button
        final Spinner spinner_quality = (Spinner) dialog_activity_export.findViewById(R.id.spinner_quality);            // export quality
        final EditText dialog_edit_loops = (EditText) dialog_activity_export.findViewById(R.id.edit_loops);             // for editText

        final TextView dialog_text_total = (TextView) dialog_activity_export.findViewById(R.id.txt_total);              // video length = (totalFrames / 30) * loops
        final TextView dialog_text_fnd = (TextView) dialog_activity_export.findViewById(R.id.txt_fnd);

        CheckBox watermark_checkbox = (CheckBox) dialog_activity_export.findViewById(R.id.watermark_checkbox);
        // The box starts from showWatermark, so it reflects the latest choice when the dialog is
        // opened again.
        watermark_checkbox.setChecked(showWatermark);
        watermark_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Without an active purchase, the box is forced back to checked. setChecked(true)
                // re-enters this listener with isChecked true, which sets showWatermark and calls
                // setChecked(true) on an already checked box, so no further callback follows; only
                // an attempt to uncheck opens the premium offer.
                if (PhUtils.hasActivePurchase()) {
                    showWatermark = isChecked;
                } else {
                    showWatermark = true;
                    watermark_checkbox.setChecked(true);
                    if (!isChecked) {
                        PhUtils.showPremiumOffering(PhotoAnimationActivity.this, "watermark_checkbox");
                    }
                }

            }
        });
        // Stays hidden until a long press on OK with a loop count of 14 reveals it.
        dialog_text_fnd.setVisibility(View.GONE);                                                                       // initial text not visible

        spinner_quality.setAdapter(new ArrayAdapter<String>(PhotoAnimationActivity.this, R.layout.item_spinner_text, new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.quality_array)))));
        // Position 1 is preselected and HD dimensions are computed at once; the OK handler
        // recomputes them from the final selection.
        spinner_quality.setSelection(1);
        setExportDimensions(1);                                                                                                    // set export dimensions for HD

        // Initial length assumes the default 5 loops: 60 frames gives 60 / 30 * 5 = 10 seconds,
        // and the division is exact because totalFrames is a multiple of 30.
        int seconds_its_equal_to = (totalFrames / 30) * 5; //(5 * (totalFrames/30) ) sec
        dialog_text_total.setText(getString(R.string.video_length) + " " + seconds_its_equal_to + " " + getString(R.string.seconds));   // calculate and change text


        dialog_edit_loops.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Empty, non-numeric or non-positive text falls back to 5, the same rule the OK
                // button applies to videoLoops, so the length shown matches the exported one.
                int p;
                try {
                    p = Integer.parseInt(dialog_edit_loops.getEditableText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    p = 0;
                }
                if (p <= 0) {
                    p = 5;
                }
                int seconds_its_equal_to = ((totalFrames / 30) * p); // seconds
                dialog_text_total.setText(getString(R.string.video_length) + " " + seconds_its_equal_to + " " + getString(R.string.seconds));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        dialog_button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Spinner positions map 1 to HD, 2 to full HD, and anything else, including 0, to
                // SD.
                if (spinner_quality.getSelectedItemPosition() == 1) {
                    setExportDimensions(1);
                } else if (spinner_quality.getSelectedItemPosition() == 2) {
                    setExportDimensions(2);
                } else {
                    setExportDimensions(0);
                }
                logText("after export_width : " + (exportWidth));
                logText("after export_height : " + (exportHeight));
                // p stays 0 when parsing fails, and the test below then selects the default of 5
                // loops.
                int p = 0;
                try {
                    p = Integer.parseInt(dialog_edit_loops.getEditableText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (p <= 0) {
                    videoLoops = 5;
                } else {
                    videoLoops = p;
                }

                // Dismissing first runs the dismiss listener, which clears dialogOpen and grows
                // the export button back, before the progress dialog appears.
                dialog_activity_export.dismiss();
                saveVideo();
            }
        });

        // A long press compares the loop count with 14 and 13: 14 reveals the text view and starts
        // showFnd, while 13 and every other value only show a short toast. Returning true consumes
        // the press, so the normal click does not also fire.
        dialog_button_ok.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int p;
                try {
                    p = Integer.parseInt(dialog_edit_loops.getEditableText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    p = 0;
                }

                if (p == 14) {
                    dialog_text_fnd.setVisibility(View.VISIBLE);
                    showFnd(dialog_text_fnd);
                } else if (p == 13) {
                    showShortToast("close..");
                } else {
                    showShortToast("nope..");
                }
                return true;
            }
        });

        dialog_activity_export.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogOpen = false;
                animateShow(exportButton, 0);
            }
        });

        // Window animation and transparent background are set before show(), so the first
        // appearance already uses them.
        dialog_activity_export.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;  // set fade, slide etc
        dialog_activity_export.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // set background of dialog to transparent
        dialog_activity_export.show();                                                                  // show the dialog
    }

    /**
     * Derives export pixels from the W:H aspectRatio extra and a quality of 0 (SD), 1 (HD) or 2
     * (full HD); any other quality leaves the previous size. Equal ratio parts use fixed square
     * sizes. Otherwise the long side is set to 854, 1280 or 1920 and the short side follows from
     * the ratio, truncated, and full HD then caps the short side at 1080 and rescales the long
     * side. Both results are finally made even.
     */
    private void setExportDimensions(int quality) {
        String aspectRatio = getIntent().getStringExtra("aspectRatio");
        // The extra has to be two numbers separated by a colon, such as 16:9; a missing colon or a
        // non-numeric part throws here.
        String[] parts = aspectRatio.split(":");
        float ratioWidth = Float.parseFloat(parts[0]);
        float ratioHeight = Float.parseFloat(parts[1]);
        float ratio = ratioWidth / ratioHeight;


        // The comparison is exact on floats, so only ratios with equal parts, such as 1:1, take
        // the square branch.
        if (ratioWidth == ratioHeight) {    // 1:1
            switch (quality) {
                case 0: //SD 480 x 480
                    exportWidth = 480;
                    exportHeight = 480;
                    break;
                case 1: //HD 720 x 720
                    exportWidth = 720;
                    exportHeight = 720;
                    break;
                case 2: //FHD 1080 x 1080
                    exportWidth = 1080;
                    exportHeight = 1080;
                    break;
                default:
                    break;
            }
        } else if (ratioWidth > ratioHeight) {    //width > height
            int max = 0;
            switch (quality) {
                case 0: //SD 480p
                    max = 854;
                    exportWidth = max;    //853.3
                    // Example: 4:3 at SD gives 854 / 1.333 = 640.5, truncated to 640.
                    exportHeight = (int) ((float) max / ratio);
                    if (exportHeight > max) {
                        exportHeight = max;
                        exportWidth = (int) ((float) max * ratio);
                    }
                    break;
                case 1: //HD 720p
                    max = 1280;
                    exportWidth = max;
                    // Example: 16:9 at HD gives 1280 / 1.778 = 720, so the output is 1280 × 720.
                    exportHeight = (int) ((float) max / ratio);
                    if (exportHeight > max) {
                        exportHeight = max;
                        exportWidth = (int) ((float) max * ratio);
                    }
                    break;
                case 2: //FHD 1080p
                    max = 1920;     //1920 x 1080
                    exportWidth = max;
                    exportHeight = (int) ((float) max / ratio);
                    // Ratios narrower than 16:9 exceed 1080 here: 4:3 gives 1920 / 1.333 = 1440,
                    // so the height is capped at 1080 and the width becomes 1080 × 1.333 = 1440.
                    if (exportHeight > 1080) {
                        exportHeight = 1080;
                        exportWidth = (int) ((float) exportHeight * ratio);
                    }
                    break;
                default:
                    break;
            }
        } else if (ratioHeight > ratioWidth) {    //height > width
            int max = 0;
            switch (quality) {
                case 0: //SD 480p
                    max = 854;
                    exportHeight = max;    //853.3
                    // In portrait, ratio is below 1: 9:16 at SD gives 854 × 0.5625 = 480.375,
                    // truncated to 480.
                    exportWidth = (int) ((float) max * ratio);
                    if (exportWidth > max) {
                        exportWidth = max;
                        exportHeight = (int) ((float) max / ratio);
                    }
                    break;
                case 1: //HD 720p
                    max = 1280;
                    exportHeight = max;
                    exportWidth = (int) ((float) max * ratio);
                    if (exportWidth > max) {
                        exportWidth = max;
                        exportHeight = (int) ((float) max / ratio);
                    }
                    break;
                case 2: //FHD 1080p
                    max = 1920;
                    exportHeight = max;
                    exportWidth = (int) ((float) max * ratio);
                    // Example: 3:4 at full HD gives 1920 × 0.75 = 1440, which exceeds 1080, so the
                    // width becomes 1080 and the height 1080 / 0.75 = 1440.
                    if (exportWidth > 1080) {
                        exportWidth = 1080;
                        exportHeight = (int) ((float) exportWidth / ratio);
                    }
                    break;
                default:
                    break;
            }
        }
        logText("before export_width : " + (exportWidth));
        logText("before export_height : " + (exportHeight));
        logText(" ");

        // Even sizes suit 4:2:0 video, which stores colour for 2 × 2 pixel blocks; for example,
        // 3:2 at SD gives 854 / 1.5 = 569, which becomes 570.
        if (isOdd(exportHeight)) {
            exportHeight = exportHeight + 1;
        }
        if (isOdd(exportWidth)) {
            exportWidth = exportWidth + 1;
        }
    }

    boolean isOdd(int value) {
        // Comparing with != 0 rather than == 1 also catches negative odd values, where % gives -1.
        return (value % 2 != 0);
    }


    // Navigation and Toolbar codes


    //go back to previous activity
    private void goBack() {
        // Leaving goes through animateHide, which finishes the activity when the shrink ends,
        // unless the export dialog is open.
        animateHide(exportButton, 0);
    }

    @Override
    public void backPressed() {
        // Routes BaseActivity's back hook into the same animated exit as the on-screen back
        // button.
        goBack();
    }

    // toolbar menu created here
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_animation, menu);
        return true;
    }


    // toolbar item click , all the corresponding actions taken here
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar home item leaves at once, without the button animation, but still stops
            // the preview through exitFlag.
            exitFlag = 1;
            Intent returnIntent = new Intent();
            this.setResult(Activity.RESULT_CANCELED, returnIntent);
            this.finish();
            this.overridePendingTransition(0, 0);
        } else if (item.getItemId() == R.id.action_save) {
            // The save item opens the same export dialog as the export button.
            showExportOptions();
        }
        return super.onOptionsItemSelected(item);
    }


    // Utilities and assitants
    VideoProjectManager projectManager;
    File imagesFolder;

    /**
     * Builds a ten-digit ID from SimpleDateFormat patterns where mm means minutes: two-digit year,
     * day of month and minute, then hour and minute. The month is not part of it, so exports in
     * the same hour and minute on the same day number get the same ID.
     */
    public String getUniqueID() {
        String date = "" +
                new SimpleDateFormat("yyddmm").format(new Date()) +
                new SimpleDateFormat("HHmm").format(new Date());

        System.out.println(date);
        return date;
    }

    /**
     * The body is empty, so every logText call in this class produces no output.
     */
    private void logText(String text) {
    }

    private void showToast(String msg) {
        try {
            // Appending "" turns a null message into the text "null" instead of passing null to
            // makeText; any exception is only logged.
            Toast toast = Toast.makeText(this, msg + "", Toast.LENGTH_LONG);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showShortToast(String msg) {
        try {
            Toast toast = Toast.makeText(this, msg + "", Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The flag value 2 is InputMethodManager.HIDE_NOT_ALWAYS. With no focused view a null
            // token is passed, and any resulting exception is only logged.
            imm.hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus()
                    .getWindowToken(), 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startWork() {
        new WorkOperation().execute("");
    }

    /**
     * Runs after the drawing view has been laid out. With a photo URI, the image is decoded from
     * the URI's path, downsampled, and then stretched to the view's width and height fields before
     * it becomes the view's bitmap. Preview generation and the export button follow. An exception
     * anywhere before them, such as a decode that returns null, is logged and skips both.
     */
    private void initDrawingView() {
        try {
            if (imageUri != null){
                tempBitmap = optimizeBitmap(imageUri.getPath(), drawingView.width, drawingView.height);
                tempBitmap = Bitmap.createScaledBitmap(tempBitmap, drawingView.width, drawingView.height, true);
                drawingView.setBitmap(tempBitmap);
                // Calling onSizeChanged with unchanged sizes lets the view react to the new bitmap
                // as if it had just been resized, before the redraw.
                drawingView.onSizeChanged(drawingView.width, drawingView.height, drawingView.width, drawingView.height);
                drawingView.invalidate();
            }
            startWork();
            // then export button shown
            animateShow(exportButton, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes in two passes: the first, with inJustDecodeBounds, only reads the image size into
     * options; the second decodes the pixels at the sample size computed from that size, as a
     * mutable bitmap. The result is whatever BitmapFactory returns, which is null when the file
     * cannot be decoded.
     */
    public static Bitmap optimizeBitmap(String bitmapAbsolutePath ,int reqWidth ,int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bitmapAbsolutePath, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inMutable=true;
        return BitmapFactory.decodeFile(bitmapAbsolutePath, options);
    }

    /**
     * The sample size is the smaller of the rounded height and width ratios, and stays 1 when the
     * image already fits. For a 4000 × 3000 image and a 1000 × 800 request, round(3.75) = 4 and
     * round(4.0) = 4, giving 4. BitmapFactory rounds the value down to a power of two and treats
     * values below 1 as 1, so a rounded ratio of 3 or 0 decodes at 2 or 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = Math.round((float) height / (float) reqHeight);
            final int halfWidth = Math.round((float) width / (float) reqWidth);
            // Taking the smaller ratio keeps the decoded image at least as large as the request on
            // the side that needs less reduction.
            inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
        }

        return inSampleSize;
    }
    Uri imageUri;

    // Layout Control and Animations
    private void setLayout() {
        // Called from onResume, so the logo reflects the purchase state each time the activity
        // returns to the foreground.
        if (PhUtils.hasActivePurchase()) {
            logoView.setImageResource(R.drawable.ic_nav_logo_scribbl_pro);
        } else {
            logoView.setImageResource(R.drawable.ic_nav_logo_scribbl);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge with transparent dark system bars is enabled before super.onCreate and
        // before any content view is set.
        EdgeToEdge.enable(this,
                SystemBarStyle.dark(Color.TRANSPARENT),
                SystemBarStyle.dark(Color.TRANSPARENT));

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which otherwise makes the window
        // throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_animation);
        Utils.handleFullscreenInsets(this);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // adding toolbar
        toolbar = (Toolbar) findViewById(R.id.MyToolbar);
        toolbar.setTitle("Sample Studio");
        toolbar.setTitleTextColor(ContextCompat.getColor(PhotoAnimationActivity.this, R.color.colorPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        projectManager = new VideoProjectManager(this);
        // image_folder is joined directly with "imgs", so it has to end with a separator; this
        // folder receives the numbered JPEG frames during export.
        imagesFolder = new File(projectManager.image_folder + "imgs");
        if (!imagesFolder.exists()) {
            imagesFolder.mkdirs();
        }
        initFnd();

        constraintLayout = (ConstraintLayout) findViewById(R.id.constraintLayout);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        // The aspectRatio extra also shapes the on-screen frame: ConstraintSet applies it as the
        // dimension ratio of mainFrame, and setExportDimensions reads the same string for the
        // output size.
        String aspectRatio = getIntent().getStringExtra("aspectRatio");
        constraintSet.setDimensionRatio(R.id.mainFrame, aspectRatio);
        constraintSet.applyTo(constraintLayout);

        x_adjustment = -getIntent().getIntExtra("x_adjustment", 0);
        y_adjustment = -getIntent().getIntExtra("y_adjustment", 0);

        // Tints the navigation icon with the primary colour; SRC_ATOP keeps the icon's shape and
        // replaces its colour.
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(PhotoAnimationActivity.this, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        context = this;
        drawingView = (PhotoDrawingViewOut) findViewById(R.id.drawingView);
        backButton = (ImageView) findViewById(R.id.nav_back);
        exportButton = (ImageView) findViewById(R.id.nav_export);
        logoView = (ImageView) findViewById(R.id.nav_logo);

        // Hidden until initDrawingView has started generation and animateShow grows it in.
        exportButton.setVisibility(View.GONE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExportOptions();
            }
        });
        // Not cancelable, so only the export callbacks can close it during the frame chain and the
        // encoding.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.working));
        progressDialog.setCancelable(false);
        // These lists are created before the setup below is posted, because WorkOperation adds
        // watermarks to list_watermark and passes the two path lists to PathGenerator.
        godPaths = new ArrayList<>();
        godSettings = new ArrayList<>();
        list_watermark = new ArrayList<>();
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        // Every read here goes through getExtras(), so the starting intent has to carry extras,
        // including nh and nw for the watermark size.
        frameHeight = getIntent().getExtras().getInt("nh");
        frameWidth = getIntent().getExtras().getInt("nw");
        pointLists = (ArrayList<PointFListSerialized>) getIntent().getExtras().getSerializable("listPoints");
        // The URI may be absent, in which case no photo is drawn under the strokes.
        imageUri = (Uri) getIntent().getExtras().get("imageUri");
        // Posting to the view defers setup until after layout, when the view has a size to scale
        // the photo to.
        drawingView.post(this::initDrawingView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setLayout();
    }


    @Override
    protected void onStop() {
        super.onStop();
        logText("Garbage collected");
        // Requests a garbage collection whenever the activity stops being visible.
        System.gc();
    }
}
