/*
 * Plays a project's video with its per-frame drawing overlaid, then exports the drawing burned
 * into the video and saves it to the device gallery. During playback a background loop keeps
 * reading the player position and hands the matching frame's strokes to the drawing view. Export
 * is a chain of steps. exportVideo writes helper images, then LongOperation and saveImage
 * alternate once per frame to write numbered PNGs. saveFfmpeg then composes them over the video
 * through FFMPEGTask. A progress value of 999 from the broadcast observer starts SaveToGallery,
 * which copies the result into MediaStore and returns its URI to the caller.
 */
package com.welledor.ig.activities;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;

import com.welledor.ig.FFMPEGProgressBroadcast;
import com.welledor.ig.FFMPEGTask;
import com.welledor.ig.R;
import com.welledor.ig.ScribblVideoPath;
import com.welledor.ig.Utils;
import com.welledor.ig.VideoProjectManager;
import com.welledor.ig.base.BaseActivity;
import com.welledor.ig.helpers.VideoURIHelper;
import com.welledor.ig.utils.FileUtils;
import com.welledor.ig.utils.PhUtils;
import com.welledor.ig.views.VideoDrawingViewOut;
import com.welledor.ig.views.VideoExportView;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared mutable fields (currentFrame, frameBitmap, blankFrame, isSyncing) are read and written by
 * the UI thread, AsyncTasks and plain threads, so the export steps depend on running strictly one
 * after another.
 */
public class VideoAnimationActivity extends BaseActivity {


    String projectId = "";
    /**
     * Pixel size of the source video, read from the project JSON in setVideo; exported frame PNGs
     * and the blank image are created at this size.
     */
    public int videoHeight;
    public int videoWidth;
    PlayerView playerView;
    SimpleExoPlayer player;
    FloatingActionButton stopButton;
    ImageView navLogo, navBack, navExport, audioIcon;
    /**
     * Toggled by tapping the player view; savedVolume holds the level to restore on unmute.
     */
    boolean muted = false;
    /**
     * While true, the thread started by startDrawingSync keeps posting redraws; setting it false
     * ends that loop after its current pass.
     */
    boolean isSyncing = false;
    /**
     * Cleared once the player first reports STATE_READY; until then the sync loop skips drawing.
     */
    boolean isLoading = true;
    private FFMPEGProgressBroadcast ffmpegProgressBroadcast;
    TextView startText, endText, exportProgressText;
    LinearLayout exportLayout;
    FrameLayout videoLayout;
    VideoDrawingViewOut drawingView;

    /**
     * Watermark scaled to the preview size; the export uses a separate copy scaled to the video
     * size in setUpBitmaps.
     */
    public Bitmap waterMark;
    public boolean showWatermark = true;
    int totalFrames;
    /**
     * Outer list is indexed by frame number and each inner list holds the strokes drawn on that
     * frame.
     */
    ArrayList<ArrayList<ScribblVideoPath>> paths;
    int startFrame;
    /**
     * Fallback frame rate from the "fps" intent extra (default 1), used when the video track
     * reports none.
     */
    int defaultFps;
    private int pr_width;
    private int pr_height;

    String videoPath;
    float savedVolume;
    /**
     * Set by the dialog's OK button before dismissing, so the dismiss listener knows not to resume
     * playback.
     */
    public boolean exportVideo = false;
    VideoProjectManager projectManager;
    ProgressBar exportProgressBar;
    long startMillis = 0;
    long durationMillis = 0;
    public int fps = 0;
    int previewWidth;
    int previewHeight;
    /**
     * Ratio of video pixels to preview pixels; a 1920-wide video shown 960 wide gives scaleX 2.0,
     * mapping preview strokes onto video pixels.
     */
    float scaleX = 0;
    float scaleY = 0;


    VideoExportView exportView;
    Bitmap frameBitmap;
    /**
     * Index of the next frame to render during export; saveImage advances it after each PNG is
     * written.
     */
    int currentFrame = 0;
    int frameCounter = 0;
    /**
     * True when the current frame has no strokes, so saveImage copies the blank image instead of
     * encoding frameBitmap.
     */
    boolean blankFrame = false;
    private FFMPEGTask ffmpegTask;

    File outputFile;
    Uri savedUri;

    /**
     * Blocks goBack while frames are being written or FFmpeg is running.
     */
    boolean isExporting = false;
    File exportFolder;

    CheckBox watermarkCheckBox;
    String logTag = "VideoAnimationActivity";

    /**
     * Stretches the whole source onto a new bitmap of exactly the requested size by scaling from
     * the origin, ignoring aspect ratio; a 100x50 source to 200x200 gives scales 2 and 4. The new
     * bitmap reuses the source's config.
     */
    private static Bitmap createScaledBitmap(Bitmap originalBitmap, int newWidth, int newHeight) {
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, originalBitmap.getConfig());

        float scaleX = (float) newWidth / originalBitmap.getWidth();
        float scaleY = (float) newHeight / originalBitmap.getHeight();
        Matrix transformation = new Matrix();
        transformation.setScale(scaleX, scaleY, 0, 0);
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(transformation);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(originalBitmap, 0, 0, paint);

        return scaledBitmap;
    }

    /**
     * Removes the per-frame PNG folder and the intermediate FFmpeg output once the video has been
     * copied into the gallery.
     */
    private void deleteExportImagesAndVideo() {
        if (exportFolder != null) {
            File file = new File(exportFolder.getPath());
            if (file.exists()) {
                FileUtils.deleteDirectory(file);
            }
        }
        if (outputFile != null && outputFile.exists()) {
            outputFile.delete();
        }
    }

    /**
     * Shows the progress panel and hands the FFmpeg arguments and total frame count to a new
     * FFMPEGTask; completion is reported back through the progress broadcast observed in onCreate.
     */
    private void executeCmd(String[] command) {
        isExporting = true;
        showExportView();
        ffmpegTask = new FFMPEGTask(this);
        ffmpegTask.executeTask(command, totalFrames);
    }


    /**
     * Starts export: stops the drawing sync and playback, prepares an offscreen export view with
     * the preview-to-video scale, and creates the project's export folder. A null folder aborts
     * with a toast and closes the screen; otherwise the helper PNGs are written first, because
     * each blank frame and the watermark pass read them.
     */
    private void exportVideo() {

        isSyncing = false;
        player.setPlayWhenReady(false);
        exportView = new VideoExportView(this, null);
        exportView.setScaleFactor(scaleX, scaleY);
        exportView.invalidate();

        exportFolder = projectManager.createExportFolder(projectId);
        if (exportFolder == null) {
            showToast(getString(R.string.cannot_export));
            VideoAnimationActivity.this.finish();
        } else {
            setUpBitmaps();
            isExporting = true;
            showExportView();
            navExport.setVisibility(View.GONE);
            new LongOperation().execute("");
        }

    }

    /**
     * Renders one export frame: picks currentFrame's strokes and draws them onto a fresh
     * video-sized bitmap, after which onPostExecute hands off to saveImage.
     */
    private class LongOperation extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            if (paths == null) {
                return "";
            } else {
                try {
                    // An empty stroke list, or an index past the end of paths (caught below),
                    // marks the frame as blank.
                    if (paths.get(currentFrame).size() == 0) {
                        blankFrame = true;
                        return "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    blankFrame = true;
                    return "";
                }
            }
            blankFrame = false;
            exportView.setList(paths.get(currentFrame));
            exportView.setScaleFactor(scaleX, scaleY);

            // Drawing happens on the UI thread; the previous frame bitmap is recycled first so
            // only one full-size ARGB_8888 buffer is held at a time.
            runOnUiThread(() -> {
                exportView.invalidate();
                if (frameBitmap != null) {
                    frameBitmap.recycle();
                    frameBitmap = null;
                    System.gc();
                }
                frameBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(frameBitmap);
                exportView.draw(canvas);
            });

            return "";

        }

        @Override
        protected void onPostExecute(String result) {
            saveImage();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    private void finishOperation() {
        new SaveToGallery().execute();
    }

    /**
     * Copies the finished MP4 into the shared video collection and keeps the resulting URI in
     * savedUri.
     */
    private class SaveToGallery extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            if (outputPath == null) {
                return "";
            }
            ContentValues values = new ContentValues();
            ContentResolver contentResolver = getContentResolver();
            outputFile = new File(outputPath);

            // On Android 10 and newer the entry is placed by relative path DCIM/Scribbl; older
            // versions create that folder themselves and record the absolute file path in the DATA
            // column.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Scribbl");
                values.put(MediaStore.MediaColumns.TITLE, fileName);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                savedUri = contentResolver.insert(collection, values);
            } else {
                String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DCIM + "/Scribbl";
                File dir = new File(folderPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File dest = new File(folderPath, fileName + ".mp4");
                values.put(MediaStore.Images.Media.TITLE, fileName);
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Images.ImageColumns.DATA, dest.getAbsolutePath());
                values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                savedUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Video.Media.IS_PENDING, 1);
            }

            try {

                // Streams the FFmpeg output into the MediaStore entry through its file descriptor
                // in 8192-byte chunks.
                ParcelFileDescriptor pdf = getContentResolver().openFileDescriptor(savedUri, "w");
                FileOutputStream fos = new FileOutputStream(pdf.getFileDescriptor());
                File vidFile = new File(outputFile.getAbsolutePath());
                FileInputStream fis = new FileInputStream(vidFile);
                byte[] buf = new byte[8192];
                int len;
                while ((len = fis.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                }

                fos.close();
                fis.close();
                pdf.close();

            } catch (Exception e) {
                e.printStackTrace();
                // Removes the half-created gallery entry so a failed copy leaves no empty video
                // behind; "failed" makes onPostExecute keep the screen open.
                if (savedUri != null) {
                    getContentResolver().delete(savedUri, null, null);
                }
                return "failed";
            }


            //Don't forget to make it zero
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Clearing IS_PENDING makes the finished entry visible to other apps.
                values.clear();
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                getContentResolver().update(savedUri, values, null, null);
            }
            return "";

        }

        @Override
        protected void onPostExecute(String result) {
            // Runs after the copy: removes the frame folder and the intermediate mp4, then returns
            // the gallery URI to the caller. A failed copy keeps the files and stays on screen.
            isExporting = false;
            if ("failed".equals(result)) {
                hideExportView();
                showToast(getString(R.string.cannot_export));
                return;
            }
            deleteExportImagesAndVideo();
            hideExportView();
            showToast(getString(R.string.saved));
            PhUtils.ignoreNextAppStart();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("savedVideoURI", savedUri.toString());
            setResult(RESULT_OK, returnIntent);
            finish();
            overridePendingTransition(0, 0);


        }
    }


    /**
     * Fits the player and drawing views to the layout width while keeping the project aspect
     * ratio; a 1080-wide layout with a 540x960 project gives 1080x1920. The watermark is rebuilt
     * at the new size.
     */
    private void fixViewSizes() {
        previewWidth = videoLayout.getWidth();
        previewHeight = (int) (previewWidth * pr_height * 1.0f / pr_width);
        logText("sv_width : " + previewWidth);
        logText("sv_height : " + previewHeight);
        waterMark = getWaterMark(previewWidth, previewHeight);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playerView.getLayoutParams();
        params.width = previewWidth;
        params.height = previewHeight;
        playerView.setLayoutParams(params);
        playerView.setVisibility(View.GONE);
        FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) drawingView.getLayoutParams();
        params2.width = previewWidth;
        params2.height = previewHeight;
        drawingView.setLayoutParams(params2);
        drawingView.onSizeChanged(previewWidth, previewHeight, previewWidth, previewHeight);
    }


    /**
     * Formats as hours:minutes:seconds with two digits each; 3723000 ms gives 01:02:03.
     */
    public static String getDateFromMillis(long d) {
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(d),
                TimeUnit.MILLISECONDS.toMinutes(d) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(d) % TimeUnit.MINUTES.toSeconds(1));
    }

    /**
     * Converts a playback position to a frame index, truncating; at 30 fps, 1500 ms maps to frame
     * 45.
     */
    int millisToFrame(long millis) {
        return (int) ((millis * (long) fps) / 1000L);
    }

    /**
     * Inverse of millisToFrame; at 30 fps, frame 45 maps to 1500 ms.
     */
    long frameToMillis(int frame) {
        return (frame * 1000) / fps;
    }


    /**
     * Reads the frame rate from the video track's format; if several video tracks carry one, the
     * last wins. A missing value or a read error falls back to defaultFps.
     */
    private int getFps() {
        int frameRate = 0;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(videoPath);

            int numTracks = extractor.getTrackCount();
            for (int i = 0; i < numTracks; ++i) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            extractor.release();
        }
        if (frameRate <= 0) {
            frameRate = defaultFps;
        }
        return frameRate;
    }

    /**
     * Scales the watermark asset to a 320:180 box sized from the video: square videos use 18% of
     * the height, landscape 25% of the width, portrait 13% of the height. A 1920x1080 video gives
     * 480x270; 1080x1920 gives 249 high and 442 wide after integer truncation. Zero sizes keep the
     * unscaled asset; an asset read error returns null.
     */
    private Bitmap getWaterMark(int vidWidth, int vidHeight) {
        try {
            // Size the watermark relative to the video
            int newImageHeight = 0;
            int newImageWidth = 0;
            if (vidHeight == vidWidth) {
                newImageHeight = (vidHeight * 18) / 100;
                newImageWidth = (newImageHeight * 320) / 180;
            } else if (vidHeight < vidWidth) {
                newImageWidth = (vidWidth * 25) / 100;
                newImageHeight = (newImageWidth * 180) / 320;
            } else {
                newImageHeight = (vidHeight * 13) / 100;
                newImageWidth = (newImageHeight * 320) / 180;
            }
            // Load the watermark asset

            Bitmap bitmapOrg = BitmapFactory.decodeStream(getAssets().open("watermark/wm_29.png"));

            logText("newImageWidth : " + newImageWidth);
            logText("newImageHeight : " + newImageHeight);
            if (newImageHeight > 0 && newImageWidth > 0) {
                return Bitmap.createScaledBitmap(bitmapOrg, newImageWidth, newImageHeight, true);
            } else {
                return bitmapOrg;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void backPressed() {
        goBack();
    }

    /**
     * Leaves without a transition unless an export is in progress, in which case it only shows a
     * wait message.
     */
    private void goBack() {
        if (!isExporting) {
            finish();
            overridePendingTransition(0, 0);
        } else {
            showToast(getString(R.string.please_wait));
        }
    }

    String fileName;
    int durationSeconds;
    String outputPath;

    /**
     * Builds the FFmpeg arguments: input 0 is the video, input 1 the numbered PNG sequence read at
     * the video's fps. With the watermark, the frames are overlaid at the top-left and the
     * watermark image at the bottom-right corner, and audio is mapped only if the video has any
     * ("0:a?"). Without it the frames are overlaid centred. Both encode with mpeg4 at qscale 1.
     */
    private void saveFfmpeg() {
        ensureSaveFolder();
        durationSeconds = totalFrames / 30;
        fileName = "Scribbl_Video_" + getUniqueID();
        outputPath = projectManager.save_folder + fileName + ".mp4";
        String[] command;
        if (showWatermark) {
            command = new String[]{"-i", videoPath, "-framerate", String.valueOf(fps), "-i", exportFolder.getPath() + "/img%04d.png",
                    "-i", exportFolder.getPath() + "/img_wm.png", "-filter_complex",
                    "[0][1]overlay[v1];[v1][2]overlay=x=(main_w-overlay_w):y=(main_h-overlay_h)[v2]", "-map", "[v2]",
                    "-map", "0:a?", "-c:v", "mpeg4", "-qscale:v", "1", outputPath};
        } else {
            command = new String[]{"-i", videoPath, "-framerate", String.valueOf(fps), "-i", exportFolder.getPath() + "/img%04d.png",
                    "-filter_complex", "[0:v][1:v]overlay=(W-w)/2:(H-h)/2", "-c:v", "mpeg4", "-qscale:v", "1", outputPath};
        }
        executeCmd(command);
    }


    /**
     * Writes the frame rendered by LongOperation and drives the loop. Progress is computed from
     * the previous frame: frame 10 of 100 shows 9%, and non-positive values are not shown. The
     * write runs on a new thread, which then starts the next LongOperation or, after the last
     * frame, saveFfmpeg.
     */
    private void saveImage() {
        int progress = ((currentFrame - 1) * 100) / totalFrames;
        if (progress > 0) {
            exportProgressText.setText(getString(R.string.preparing) + "   " + progress + getString(R.string.percent_done));
            exportProgressBar.setProgress(progress);
        }
        Thread thread = new Thread(() -> {

            // File names start at img0001 for frame 0 and are contiguous and zero-padded to four
            // digits, matching the img%04d.png pattern given to FFmpeg.
            String count = String.format(Locale.ENGLISH, "%04d", currentFrame + 1);
            String path = exportFolder.getPath();

            if (blankFrame) {
                // Blank frames reuse the transparent image written by setUpBitmaps instead of
                // encoding an empty bitmap.
                File src = new File(path, "img_blank.png");
                File dst = new File(path, "img" + count + ".png");
                FileUtils.copyFile(src, dst);
            } else {
                try {
                    File file = new File(path, "img" + count + ".png");
                    OutputStream outStream = null;
                    outStream = new FileOutputStream(file);
                    frameBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    frameBitmap.setHasAlpha(true);
                    outStream.flush();
                    outStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            currentFrame++;
            if (currentFrame < totalFrames) {
                new LongOperation().execute("");
            } else {
                saveFfmpeg();
            }
            frameCounter++;
            if (frameCounter == 30) {
                frameCounter = 0;
            }
        });

        thread.start();

    }


    /**
     * Writes the two helper images into the export folder: img_blank.png, the blank asset
     * stretched to video size, and img_wm.png, the watermark sized for the video. It must run
     * after exportFolder is set; each write logs and skips its own IO failure.
     */
    private void setUpBitmaps() {

        try {
            Bitmap bitmapOrg = createScaledBitmap(BitmapFactory.decodeStream(getAssets().open("blank.png")), videoWidth, videoHeight);
            String path = exportFolder.getPath();
            File file = new File(path, "img_blank.png");
            OutputStream outStream = new FileOutputStream(file);
            bitmapOrg.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            bitmapOrg.setHasAlpha(true);
            outStream.flush();
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            Bitmap waterMark = getWaterMark(videoWidth, videoHeight);
            String path = exportFolder.getPath();
            File file2 = new File(path, "img_wm.png");
            OutputStream outStream2 = new FileOutputStream(file2);
            waterMark.compress(Bitmap.CompressFormat.PNG, 100, outStream2);
            waterMark.setHasAlpha(true);
            outStream2.flush();
            outStream2.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Pauses playback and shows the export dialog. The watermark box can only be cleared with an
     * active purchase. Otherwise it is forced back on and unchecking opens the premium offer.
     */
    private void showExportOptions() {
        isSyncing = false;
        player.setPlayWhenReady(false);
        final Dialog dialog = new Dialog(VideoAnimationActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_video_export);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button okButton = (Button) dialog.findViewById(R.id.btn_export_ok);
        Spinner qualitySpinner = (Spinner) dialog.findViewById(R.id.spinner_quality);
        watermarkCheckBox = (CheckBox) dialog.findViewById(R.id.watermark_checkbox);
        watermarkCheckBox.setChecked(showWatermark);
        watermarkCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Re-checking the box from inside its own listener calls back again with true,
                // which lands in this branch without showing the offer a second time.
                if (PhUtils.hasActivePurchase()) {
                    showWatermark = isChecked;
                } else {
                    showWatermark = true;
                    watermarkCheckBox.setChecked(true);
                    if (!isChecked) {
                        PhUtils.showPremiumOffering(VideoAnimationActivity.this, "watermark_checkbox");
                    }
                }
            }
        });

        qualitySpinner.setAdapter(new ArrayAdapter<String>(VideoAnimationActivity.this, R.layout.item_spinner_text, new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.video_quality_array)))));
        qualitySpinner.setSelection(0);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exportVideo = true;
                dialog.dismiss();
                exportVideo();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Closing the dialog any way other than OK resumes the drawing sync and playback.
                if (!exportVideo) {
                    isSyncing = true;
                    startDrawingSync();
                    player.setPlayWhenReady(true);
                }
            }
        });

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }


    void ensureSaveFolder() {
        try {
            File save_folder_file = new File(projectManager.save_folder);
            if (!save_folder_file.exists()) {
                save_folder_file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void logText(String text) {
    }

    private void hideExportView() {
        try {
            exportLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void showExportView() {
        exportLayout.setVisibility(View.VISIBLE);
    }

    private void showToast(final String message) {
        runOnUiThread(() -> Toast.makeText(VideoAnimationActivity.this, "" + message, Toast.LENGTH_LONG).show());
    }

    /**
     * Builds the file name suffix from two date patterns of the current time, formatted in the
     * default locale.
     */
    public String getUniqueID() {
        String id = "" + new SimpleDateFormat("yyddmm").format(new Date()) + new SimpleDateFormat("HHmm").format(new Date());
        System.out.println(id);
        return id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT));
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(R.layout.activity_video_animation);
        Utils.handleFullscreenInsets(this);

        projectManager = new VideoProjectManager(this);

        ffmpegProgressBroadcast = new FFMPEGProgressBroadcast(this);
        ffmpegProgressBroadcast.registerReceiver();
        // The broadcast reports FFmpeg progress: 999 means encoding finished and starts the
        // gallery copy, 1 to 100 update the bar, and any other value shows the plain rendering
        // label.
        ffmpegProgressBroadcast.getPercentLiveData().observe(this, percent -> {
            if (exportProgressText != null && exportProgressBar != null) {
                if (percent == 999) {
                    finishOperation();
                } else {
                    if (percent > 0 && percent <= 100) {
                        showExportView();
                        exportProgressText.setText(getString(R.string.rendering) + "   " + percent + getString(R.string.percent_done));
                        exportProgressBar.setProgress(percent);
                    } else {
                        exportProgressText.setText(getString(R.string.rendering));
                    }

                }
            }
        });

        navLogo = findViewById(R.id.nav_logo);
        navBack = findViewById(R.id.nav_back);
        navExport = findViewById(R.id.nav_export);
        stopButton = findViewById(R.id.fab_stop);
        startText = findViewById(R.id.txt_start);
        endText = findViewById(R.id.txt_end);
        audioIcon = findViewById(R.id.img_audio);
        drawingView = findViewById(R.id.drawingView);
        exportProgressText = findViewById(R.id.txt_export_progress);
        exportProgressBar = findViewById(R.id.progressbar_export);
        exportLayout = findViewById(R.id.exportView);
        videoLayout = findViewById(R.id.main_vid_layout);

        playerView = (PlayerView) findViewById(R.id.exoPlayerView);
        playerView = (PlayerView) findViewById(R.id.exoPlayerView);
        playerView.hideController();
        // Exact seeking lets seekTo land on the requested frame time, and repeat mode loops the
        // video so the drawing sync keeps running.
        player = ExoPlayerFactory.newSimpleInstance(this);
        player.setSeekParameters(SeekParameters.EXACT);
        player.setRepeatMode(Player.REPEAT_MODE_ONE);

        // Tapping the video toggles mute and swaps the audio icon, restoring the volume saved at
        // mute time.
        playerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!muted) {
                    savedVolume = player.getVolume();
                    player.setVolume(0);
                    audioIcon.setImageResource(R.drawable.ic_audio_off);
                    muted = true;
                } else {
                    player.setVolume(savedVolume);
                    audioIcon.setImageResource(R.drawable.ic_audio_on);
                    muted = false;
                }
            }
        });
        playerView.setPlayer(player);


        stopButton.setOnClickListener(v -> goBack());
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        navExport.setOnClickListener(v -> showExportOptions());


        // setPaths needs projectId first; the preview size is set before setVideo because the
        // scale factors are derived from it.
        projectId = getIntent().getStringExtra("projectID");
        setPaths(projectId);
        pr_width = getIntent().getIntExtra("sv_width", 0);
        pr_height = getIntent().getIntExtra("sv_height", 0);
        totalFrames = getIntent().getIntExtra("totalFrames", 0);
        startFrame = getIntent().getIntExtra("frameNumber", 0);
        defaultFps = getIntent().getIntExtra("fps", 1);
        previewWidth = pr_width;
        previewHeight = pr_height;
        logText("sv_width : " + previewWidth);
        logText("sv_height : " + previewHeight);
        waterMark = getWaterMark(previewWidth, previewHeight);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playerView.getLayoutParams();
        params.width = previewWidth;
        params.height = previewHeight;
        playerView.setLayoutParams(params);
        playerView.setVisibility(View.GONE);
        FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) drawingView.getLayoutParams();
        params2.width = previewWidth;
        params2.height = previewHeight;
        drawingView.setLayoutParams(params2);
        drawingView.onSizeChanged(previewWidth, previewHeight, previewWidth, previewHeight);

        // READY lifts the isLoading guard on drawing; the player view stays hidden until the first
        // seek, issued in setVideo, has been processed.
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == Player.STATE_READY) {
                    isLoading = false;
                }
            }

            @Override
            public void onSeekProcessed() {
                playerView.setVisibility(View.VISIBLE);
            }
        });

        // The project's video is stored in its project folder, named after the project id with an
        // .mp4 extension.
        videoPath = projectManager.getProjectPath(projectId) + projectId + ".mp4";
        setVideo();

        videoLayout.post(new Runnable() {
            @Override
            public void run() {

            }
        });


    }

    private void setLayout() {
        boolean proUser = PhUtils.hasActivePurchase();
        navLogo.setImageResource(proUser ? R.drawable.ic_nav_logo_scribbl_pro : R.drawable.ic_nav_logo_scribbl);
    }


    /**
     * Prepares the player and reads the video's size and duration from the project JSON. Playback
     * and drawing sync start only when a positive frame rate is known, seeking first to the frame
     * the caller opened on; frame 90 at 30 fps seeks to 3000 ms. A JSON error leaves the player
     * prepared but not started.
     */
    private void setVideo() {
        try {
            Uri uri = Uri.fromFile(new File(videoPath));
            if (uri == null) {
                uri = VideoURIHelper.getVideoContentUri(this, new File(videoPath));
            }
            DefaultDataSourceFactory factory =
                    new DefaultDataSourceFactory(this,
                            Util.getUserAgent(this, "yourApplicationName"));
            ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(uri);
            player.prepare(videoSource);
            JSONObject jsonObject = projectManager.getVideoData(projectId);
            videoHeight = jsonObject.getInt("videoHeight");
            videoWidth = jsonObject.getInt("videoWidth");
            long duration = jsonObject.getLong("videoDuration");
            scaleX = (float) (videoWidth / (double) previewWidth);
            scaleY = (float) (videoHeight / (double) previewHeight);
            logText("Scale factor sx: " + scaleX);
            logText("Scale factor sy: " + scaleY);
            fps = getFps();
            if (fps > 0) {
                durationMillis = duration;
                updateTimeLabels();
                logText("   ");
                logText("Video length : " + String.format(Locale.ENGLISH, "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
                logText("Frames : " + fps);
                logText("Resolution : " + videoWidth + "X" + videoHeight);
                logText("   ");
                player.seekTo(frameToMillis(startFrame));
                isSyncing = true;
                startDrawingSync();
                player.setPlayWhenReady(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows elapsed-time labels in whole seconds; 75000 ms appears as 01:15.
     */
    void updateTimeLabels() {
        startText.setText(DateUtils.formatElapsedTime(startMillis / 1000));
        endText.setText(DateUtils.formatElapsedTime(durationMillis / 1000));
    }


    @Override
    protected void onStop() {
        super.onStop();
        player.setPlayWhenReady(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.setPlayWhenReady(false);
    }

    /**
     * Stopping FFmpeg and releasing the player here; nulling the player also makes the sync loop
     * clear isSyncing and stop.
     */
    @Override
    protected void onDestroy() {
        if (ffmpegProgressBroadcast != null) {
            ffmpegProgressBroadcast.unregisterReceiver();
        }
        if (ffmpegTask != null) {
            ffmpegTask.shutdown();
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setLayout();
    }

    /**
     * Runs a loop on a background thread that posts a redraw to the UI thread about every
     * millisecond while isSyncing holds. Each pass maps the player position to a frame, skips it
     * when that frame is outside paths, playback is paused or the video is still loading, and
     * otherwise gives its strokes to the drawing view.
     */
    void startDrawingSync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isSyncing) {
                    runOnUiThread(() -> {
                        if (player == null) {
                            isSyncing = false;
                        } else {
                            long currentVideoPosition = player.getCurrentPosition();
                            // draw slightly ahead of the current video frame
                            int frame = millisToFrame(currentVideoPosition) + 2;
                            if (frame >= 0 && paths != null && frame < paths.size() && player.getPlayWhenReady()) {
                                if (!isLoading) {
                                    drawingView.setList(paths.get(frame));
                                    drawingView.invalidate();
                                }

                            }


                        }
                    });

                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                isSyncing = false;
            }
        }).start();
    }

    /**
     * Loads the stroke lists saved for the project as JSON; with no saved data the list is empty,
     * so playback draws nothing and every export frame is blank.
     */
    private void setPaths(String projectID) {
        Gson gson = new Gson();
        String json = projectManager.getData(projectID);
        if (json == null) {
            paths = new ArrayList<>();
        } else {
            Type type = new TypeToken<ArrayList<ArrayList<ScribblVideoPath>>>() {
            }.getType();
            paths = gson.fromJson(json, type);
        }

    }

}
