/*
 * Lets the user pick a video and play it in an ExoPlayer view, with a range slider for choosing a
 * start and end second, then imports that span into a new project using FFmpegKit. The source URI
 * comes from the launching intent or, failing that, from the Matisse picker. setTrimUI then probes
 * the file, sizes the player frame, fills a strip of six thumbnails and starts a 10 ms loop that
 * keeps playback inside the range. The slider writes startMs and endMs, which the labels, the
 * loop, the free-duration check and the import command all read. On confirmation, importFrames
 * builds one of two ffmpeg commands, chosen by the "type" extra, and hands it to FFMPEGTask.
 * Percent updates come back through FFMPEGProgressBroadcast, and the value 999 closes the dialog,
 * deletes the thumbnails and opens the next editor.
 */
package com.welledor.ig.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welledor.ig.AppPermissionRequester;
import com.welledor.ig.FFMPEGProgressBroadcast;
import com.welledor.ig.FFMPEGTask;
import com.welledor.ig.R;
import com.welledor.ig.Utils;
import com.welledor.ig.VideoProjectManager;
import com.welledor.ig.helpers.FFprobeHelper;
import com.welledor.ig.helpers.VideoPathHelper;
import com.welledor.ig.utils.FileUtils;
import com.welledor.ig.utils.PhUtils;
import com.welledor.ig.views.VideoCropRangeSlider;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VideoCropActivity extends AppCompatActivity {

    /**
     * Id of the project created by importFrames; openNextActivity stores video data under it and
     * passes it to the next screen.
     */
    String projectId = "";
    ProgressDialog progressDialog;
    PlayerView playerView;
    SimpleExoPlayer player;
    /**
     * Whole seconds between the trim bounds, recomputed each time the confirm button is pressed.
     */
    int durationSeconds = 0;
    ImageView navBack, navOk;
    ImageView playImage;
    ImageView navLogo;
    SeekBar seekBar;
    /**
     * Values of the "type" extra, compared against mediaType to choose between the video and
     * sticker import paths.
     */
    private String TYPE_VIDEO = "video";
    private String TYPE_STICKERS = "stickers";
    String mediaType;
    /**
     * Picker request code; onActivityResult accepts only results carrying it.
     */
    int requestCode = 99;
    AppPermissionRequester permissionRequester;

    /**
     * Read only for video_folder, under which the "thmbs" directory of strip thumbnails lives;
     * project creation goes through projectManager instead.
     */
    VideoProjectManager folderManager;
    String videoPath;

    /**
     * Trim bounds in milliseconds; setTrimUI sets endMs to the full duration, and the slider moves
     * both in whole-second steps.
     */
    long startMs = 0;
    long endMs = 0;

    /**
     * Self-reposting playback loop built in setTrimUI.
     */
    Runnable progressRunnable;

    /**
     * Frame rate reported by ffprobe; multiplied by whole seconds to give frameCount.
     */
    int fps = 0;

    /**
     * One-based index of the strip thumbnail being extracted, running from 1 to 6 and advanced by
     * the fetch callback.
     */
    int thumbIndex = 1;
    /**
     * Gap between strip thumbnails, one sixth of the duration.
     */
    long thumbInterval = 0;
    /**
     * Seek time of the thumbnail currently being extracted; grows by thumbInterval at each step.
     */
    long thumbTimeMs = 0;
    /**
     * Estimated frames to import; shown in the confirmation prompt and passed to FFMPEGTask.
     */
    int frameCount = 0;


    /**
     * A quarter of the video size, rounded up to even; saveThumbnail uses twice these values.
     */
    int thumbWidth;
    int thumbHeight;

    VideoProjectManager projectManager;
    ConstraintLayout constraintLayout;
    VideoCropRangeSlider rangeSlider;

    /**
     * Display dimensions, swapped for rotated sources and rounded up to even in importFrames.
     */
    int videoWidth;
    int videoHeight;
    /**
     * Source bitrate in kbps, or 1000 when ffprobe reports zero.
     */
    int videoBitrate;

    TextView startText, endText, totalText;

    FrameLayout mainFrame;
    View sizeView;
    /**
     * Measured size of sizeView, read once layout has applied the new aspect ratio.
     */
    int viewWidth, viewHeight;

    private FFMPEGProgressBroadcast ffmpegProgressBroadcast;
    /**
     * Kept so onDestroy can shut the running task down.
     */
    private FFMPEGTask ffmpegTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT));
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_video_crop);

        Utils.handleFullscreenInsets(this);

        permissionRequester = new AppPermissionRequester(this, AppPermissionRequester.getPermissions(), permissionCallback);

        mediaType = getIntent().getStringExtra("type");

        folderManager = new VideoProjectManager(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.working));
        progressDialog.setCancelable(false);

        // Registered here and unregistered in onDestroy; observed with this activity as lifecycle
        // owner, so values are delivered only while it is started.
        ffmpegProgressBroadcast = new FFMPEGProgressBroadcast(VideoCropActivity.this);
        ffmpegProgressBroadcast.registerReceiver();
        ffmpegProgressBroadcast.getPercentLiveData().observe(VideoCropActivity.this, p -> {
            if (progressDialog == null) return;

            // A value of 999 ends the import: the dialog closes, the strip thumbnails are deleted
            // and the next editor opens. All other values are treated as percentages.
            if (p == 999) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                deleteThumbnails();
                openNextActivity();
                return;
            }

            // For example, 45 shows the importing text followed by 45 and the percent suffix;
            // anything above 90 switches to the finishing message.
            if (p <= 90) {
                progressDialog.setMessage(getString(R.string.importing) + " " + p + getString(R.string.percent_done));
            } else {
                progressDialog.setMessage(getString(R.string.finishing_up));
            }
        });

        projectManager = new VideoProjectManager(this);

        navLogo = findViewById(R.id.nav_logo);

        navBack = findViewById(R.id.nav_back);
        navOk = findViewById(R.id.nav_ok);
        constraintLayout = findViewById(R.id.constraintLayout);

        mainFrame = findViewById(R.id.mainFrame);
        sizeView = findViewById(R.id.sizeView);

        startText = findViewById(R.id.txt_start);
        endText = findViewById(R.id.txt_end);
        totalText = findViewById(R.id.txt_total);
        playImage = findViewById(R.id.img_play);

        seekBar = findViewById(R.id.video_seekbar);
        seekBar.setIndeterminate(false);
        // The bar is disabled, so the user can't drag it; it only mirrors the playback position in
        // whole seconds through updateProgressBar.
        seekBar.getProgressDrawable().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
        seekBar.setEnabled(false);

        //Initialize PlayerView
        playerView = findViewById(R.id.exoPlayerView);
        playerView = findViewById(R.id.exoPlayerView);
        playerView.hideController();
        //Initialize simpleExoPlayer
        player = ExoPlayerFactory.newSimpleInstance(this);
        // EXACT seeking lands on the requested millisecond rather than a nearby sync frame, so
        // slider drags and loop restarts show the true bound.
        player.setSeekParameters(SeekParameters.EXACT);

        // Tapping the video toggles playback and shows the play icon only while paused.
        playerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player.getPlayWhenReady()) {
                    player.setPlayWhenReady(false);
                    playImage.setVisibility(View.VISIBLE);
                } else {
                    player.setPlayWhenReady(true);
                    playImage.setVisibility(View.GONE);
                }
            }
        });

        playerView.setPlayer(player);

        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        navOk.setOnClickListener(v -> {
            // Both bounds are truncated to seconds before subtracting. For example, startMs 3900
            // and endMs 25400 give 25 - 3 = 22 seconds, and at 30 fps frameCount is 660.
            durationSeconds = (int) (endMs / 1000 - startMs / 1000);
            frameCount = durationSeconds * fps;
            // Without an active purchase, more than 10 seconds routes to the dialog that can clamp
            // the span; otherwise the "type" extra picks the import path.
            if (!PhUtils.hasActivePurchase()) {
                if (durationSeconds > 10) {
                    showMaxFreeDurationDialog();
                } else {
                    if (mediaType.equals(TYPE_VIDEO)) {
                        importForVideo();
                    } else {
                        importForStickers();
                    }
                }
            } else {
                if (mediaType.equals(TYPE_VIDEO)) {
                    importForVideo();
                } else {
                    importForStickers();
                }
            }
        });

        rangeSlider = findViewById(R.id.range_slider);
        rangeSlider.setRangeChangeListener(new VideoCropRangeSlider.OnRangeChangeListener() {
            @Override
            public void onRangeChange(VideoCropRangeSlider slider, int start, int end, int side) {
                player.setPlayWhenReady(false);
                playImage.setVisibility(View.VISIBLE);
                if (side == VideoCropRangeSlider.LEFT) {
                    player.seekTo(start * 1000);
                    startMs = start * 1000;
                    updateProgressBar(start);
                } else if (side == VideoCropRangeSlider.RIGHT) {
                    player.seekTo(end * 1000);
                    endMs = end * 1000;
                    updateProgressBar(end);
                }
                updateTimeLabels();
            }
        });


        // With permissions, the intent's "videoUri" is tried first, and any exception while
        // reading or resolving it falls back to the picker. Without them, the callback below takes
        // over.
        if (permissionRequester.hasPermissions()) {

            try {
                String videoUriPathString = getIntent().getStringExtra("videoUri");
                Uri videoUriPath = Uri.parse(videoUriPathString);
                if (videoUriPath != null) {
                    videoPath = VideoPathHelper.getPath(this, videoUriPath);
                    logText("Video path : " + videoPath);
                    logText("Video URI : " + videoUriPath);
                    setTrimUI(videoUriPath);
                } else {
                    pickVideo();
                }
            } catch (Exception e) {
                e.printStackTrace();
                pickVideo();
            }
        } else {
            permissionRequester.request();
        }

    }

    /**
     * When permission is granted, the picker opens instead of the intent's URI; a refusal closes
     * the screen.
     */
    AppPermissionRequester.PermissionCallback permissionCallback = new AppPermissionRequester.PermissionCallback() {
        @Override
        public void permissionGranted() {
            pickVideo();
        }

        @Override
        public void permissionRefused() {
            finish();
        }
    };

    String TAG = "VideoCropActivity";

    /**
     * Opens the picker for a single video, with results returning to onActivityResult under
     * requestCode.
     */
    private void pickVideo() {

        Matisse.from(this)
                .choose(MimeType.ofVideo())
                .countable(false)
                .theme(R.style.imagepicker)
                .showSingleMediaType(true)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(requestCode);
    }

    private void logText(String text) {
        // Intentionally empty
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or any other request code closes the screen, since there is nothing to
        // trim.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            List<Uri> mSelected = Matisse.obtainResult(data);


            // The file path feeds ffprobe and ffmpeg, while the URI itself feeds the player.
            videoPath = VideoPathHelper.getPath(this, mSelected.get(0));

            logText("Video path : " +
                    videoPath);
            logText("Video URI : " +
                    mSelected.get(0));
            Uri videoUriPath = mSelected.get(0);
            setTrimUI(videoUriPath);

        } else {
            finish();
        }
    }

    /**
     * Chooses the navigation logo by purchase state; called on every resume.
     */
    private void setLayout() {
        if (PhUtils.hasActivePurchase()) {
            navLogo.setImageResource(R.drawable.ic_nav_logo_scribbl_pro);
        } else {
            navLogo.setImageResource(R.drawable.ic_nav_logo_scribbl);
        }
    }


    /**
     * Probes the video, prepares the player, sizes the frame, sets the range and thumbnail strip,
     * then starts the playback loop. A failing probe, or any exception, shows a toast and closes
     * the screen.
     */
    private void setTrimUI(Uri videoUriPath) {

        try {
            FFprobeHelper info = new FFprobeHelper(videoPath);

            if(info.getInfo() == null) {
                showToast("Error selecting video, please try again!");
                finish();
                return;
            }

            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                    Util.getUserAgent(this, "Scribbl"));
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(videoUriPath);
            player.prepare(mediaSource);

            videoHeight = info.getHeight();
            videoWidth = info.getWidth();
            try {
                // ffprobe's figure is divided by 1000; for example, 2,500,000 becomes 2500 kbps.
                if(info.getBitrate() != 0) {
                    videoBitrate = info.getBitrate() / 1000;
                } else {
                    videoBitrate = 1000;
                }
            } catch (Exception de) {
                de.printStackTrace();
            }

            // Check if the video is rotated
            float videoRot = info.getRotation();
            // A 1920x1080 stream tagged with 90 or 270 degrees of rotation is treated as
            // 1080x1920, so the aspect ratio and scale match what is displayed.
            if (videoRot == 90 || videoRot == 270) {
                // Swap dimensions for rotated videos
                int temp = videoHeight;
                videoHeight = videoWidth;
                videoWidth = temp;
            }

            applyAspectRatio();

            fps = info.getFps();

            // The range starts as the whole clip, and the seek bar counts whole seconds.
            long videoDurationMs = info.getDuration();
            endMs = videoDurationMs;
            seekBar.setMax((int) (videoDurationMs / 1000));
            updateTimeLabels();

            try {
                // One slider tick per whole second; an exception here is shown as a video that is
                // too short, and the screen finishes.
                rangeSlider.setTickCount((int) (videoDurationMs / 1000));
            } catch (Exception err) {
                showToast("Video too short, please select another video!");
                err.printStackTrace();
                finish();
            }

            setThumbnails(videoDurationMs);

            Handler handler = new Handler();
            progressRunnable = () -> {
                if (player == null) return;
                if (player.getPlayWhenReady()) {
                    try {
                        long position = player.getCurrentPosition() / 1000;
                        // The comparison is in whole seconds. With endMs 16200, reaching second 16
                        // seeks back to startMs, so playback loops inside the range.
                        if (position >= endMs / 1000) {
                            restartVideo();
                        }
                        updateProgressBar(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reposts itself every 10 ms even while paused, and stops rescheduling only after
                // onDestroy has cleared player.
                handler.postDelayed(progressRunnable, 10);
            };
            handler.postDelayed(progressRunnable, 0);
        } catch (Exception e) {
            showToast("Video not supported, please select another video!");
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Extracts one strip thumbnail asynchronously at thumbTimeMs. Its callback shows the image and
     * starts the next one, so the six extractions run one after another and share thumbIndex and
     * thumbTimeMs.
     */
    void fetchThumbnails() {
        // Because "-ss" comes before "-i", ffmpeg seeks the input; "-y" overwrites an old file;
        // one frame is scaled to the thumbnail size.
        FFmpegKit.executeWithArgumentsAsync(
                        new String[]{
                                "-ss",
                                getFormattedTime(thumbTimeMs),
                                "-y",
                                "-i",
                                videoPath,
                                "-s",
                                thumbWidth + "x" + thumbHeight,
                                "-vframes:v",
                                "1",
                                folderManager.video_folder + "thmbs/thumb-" + thumbIndex + ".jpg"
                        }, session -> {
                    if (ReturnCode.isSuccess(session.getReturnCode())) {
                        // SUCCESS
                        VideoCropActivity.this.runOnUiThread(() -> {

                            String path = folderManager.video_folder + "thmbs/thumb-";

                            // Maps the index to its strip view; caching is off because the same
                            // file names are rewritten for each video.
                            switch (thumbIndex) {
                                case 1:
                                    Picasso.get().load(new File(path + thumbIndex + ".jpg")).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into((ImageView) findViewById(R.id.thm_1));
                                    break;
                                case 2:
                                    Picasso.get().load(new File(path + thumbIndex + ".jpg")).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into((ImageView) findViewById(R.id.thm_2));
                                    break;
                                case 3:
                                    Picasso.get().load(new File(path + thumbIndex + ".jpg")).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into((ImageView) findViewById(R.id.thm_3));
                                    break;
                                case 4:
                                    Picasso.get().load(new File(path + thumbIndex + ".jpg")).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into((ImageView) findViewById(R.id.thm_4));
                                    break;
                                case 5:
                                    Picasso.get().load(new File(path + thumbIndex + ".jpg")).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into((ImageView) findViewById(R.id.thm_5));
                                    break;
                                case 6:
                                    Picasso.get().load(new File(path + thumbIndex + ".jpg")).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into((ImageView) findViewById(R.id.thm_6));
                                    break;
                            }

                            // Schedules the next extraction only after the previous one succeeded,
                            // ending after the sixth.
                            if (thumbIndex < 6) {
                                thumbIndex += 1;
                                thumbTimeMs = thumbTimeMs + thumbInterval;
                                fetchThumbnails();
                            }

                        });

                    } else if (ReturnCode.isCancel(session.getReturnCode())) {
                        // A cancel or failure stops the chain, so the remaining strip images stay
                        // empty.
                        Log.i(TAG, "Async command execution cancelled by user.");
                    } else {
                        Log.i(TAG, String.format("Async command execution failed with returnCode=%s.", session.getReturnCode()));
                    }
                });
    }


    /**
     * Constrains mainFrame to the video's ratio, for example "1080:1920" for a portrait clip.
     */
    void applyAspectRatio() {
        ConstraintSet set = new ConstraintSet();
        set.clone(constraintLayout);

        String ratioStr  = videoWidth + ":" + videoHeight;
        set.setDimensionRatio(R.id.mainFrame, ratioStr);
        set.applyTo(constraintLayout);

        // Posting defers the read until the layout pass after applyTo, when sizeView has its new
        // size.
        sizeView.post(() -> {
            viewHeight = sizeView.getHeight();
            viewWidth = sizeView.getWidth();
        });
    }

    /**
     * Start and end are shown as elapsed time. For example, 3900 and 16200 ms give 00:03, 00:16
     * and a total of 00:13; totals over 10 s get a " (PRO)" suffix without a purchase.
     */
    void updateTimeLabels() {
        startText.setText(DateUtils.formatElapsedTime(startMs / 1000));
        endText.setText(DateUtils.formatElapsedTime(endMs / 1000));

        long totalDuration = (endMs / 1000) - (startMs / 1000);

        if (!PhUtils.hasActivePurchase()) {
            if (totalDuration > 10) {
                totalText.setText(DateUtils.formatElapsedTime(totalDuration) + " (PRO)");
            } else {
                totalText.setText(DateUtils.formatElapsedTime(totalDuration));
            }
        } else {
            totalText.setText(DateUtils.formatElapsedTime(totalDuration));
        }
    }

    private void deleteThumbnails() {
        File thumbFolder = new File(folderManager.video_folder + "thmbs");
        if (thumbFolder.exists())
            FileUtils.deleteDirectory(thumbFolder);
    }

    /**
     * Clears and recreates the thumbnail folder, then derives timing and size before starting the
     * fetch chain.
     */
    private void setThumbnails(long duration) {

        File thumbFolder = new File(folderManager.video_folder + "thmbs");
        deleteThumbnails();

        if (!thumbFolder.exists()) {
            thumbFolder.mkdirs();
        }

        // For example, 60000 ms gives thumbnails at 0, 10000, 20000, 30000, 40000 and 50000 ms.
        thumbInterval = duration / 6;

        thumbWidth = videoWidth / 4;
        // For example, a width of 1918 gives 479, which becomes 480.
        if (thumbWidth % 2 != 0) thumbWidth += 1;

        thumbHeight = videoHeight / 4;
        if (thumbHeight % 2 != 0) thumbHeight += 1;

        fetchThumbnails();

    }

    private void importForStickers() {
        importFrames();
    }

    /**
     * Over 100 frames, the user must confirm first; "no" leaves everything unchanged.
     */
    private void importForVideo() {
        if (frameCount > 100) {
            new AlertDialog.Builder(this).setMessage(getString(R.string.frame_working_1) + frameCount + " " + getString(R.string.frame_working_2))
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            player.setPlayWhenReady(false);
                            importFrames();
                        }
                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        } else {
            player.setPlayWhenReady(false);
            importFrames();
        }

    }

    /**
     * Shows the progress dialog, creates a new project on every call, and starts one ffmpeg run
     * over the trimmed span. Completion is reported through the broadcast observed in onCreate.
     */
    private void importFrames() {
        progressDialog.show();

        projectId = projectManager.createNewProject(mediaType);
        String projectDir = projectManager.getProjectPath(projectId);

        // Both bounds are passed to ffmpeg in whole seconds; for example, 3900 ms becomes
        // "00:00:03".
        String startTimeString = getDateFromMillis(startMs);
        String endTimeString = getDateFromMillis(endMs);

        // Odd sizes are rounded up, for example 1079 to 1080; this changes the fields, so
        // openNextActivity later stores the even values.
        if (videoHeight % 2 != 0) videoHeight += 1;
        if (videoWidth % 2 != 0) videoWidth += 1;

        int previewHeight = videoHeight;
        int previewWidth = videoWidth;

        // Triple the source bitrate, capped at 12000 kbps. For example, 2500 gives 7500, while
        // 5000 would give 15000 and is capped.
        int bitrate = Math.min((videoBitrate * 3), 12000);

        // Sticker previews are 480 wide with the height kept in proportion; for example, 1920x1080
        // gives 480x270, and an odd result is rounded up.
        if (mediaType.equals(TYPE_STICKERS)) {
            previewWidth = 480;
            previewHeight = previewHeight * previewWidth / videoWidth;
            if (previewHeight % 2 != 0) previewHeight += 1;
        }
        String[] ffmpegCommand;
        // The sticker command writes a scaled preview file and a second file at full size.
        if (mediaType.equals(TYPE_STICKERS)) {
            // The project thumbnail is extracted in parallel and is not awaited.
            saveThumbnail(projectDir);
            ffmpegCommand = new String[]{
                    "-ss",
                    startTimeString,
                    "-to",
                    endTimeString,
                    "-i",
                    videoPath,
                    "-c:v",
                    "mpeg4",
                    "-b:v",
                    bitrate + "k",
                    "-vf",
                    "scale=" + previewWidth + ":" + previewHeight,
                    projectDir + "preview_" + projectId + ".mp4",
                    "-c:v",
                    "mpeg4",
                    "-b:v",
                    bitrate + "k",
                    "-preset",
                    "medium",
                    projectDir + projectId + ".mp4"

            };
        } else {
            // The video command writes the trimmed mp4 and a numbered image sequence such as
            // img0001.jpg into the project folder.
            ffmpegCommand = new String[]{
                    "-ss",
                    startTimeString,
                    "-to",
                    endTimeString,
                    "-i",
                    videoPath,
                    "-c:v",
                    "mpeg4",
                    "-b:v",
                    bitrate + "k",
                    "-vf",
                    "scale=" + previewWidth + ":" + previewHeight,
                    projectDir + projectId + ".mp4",
                    projectDir + "img%04d.jpg"

            };
        }
        executeCmd(ffmpegCommand);
    }

    /**
     * Writes the project's thumb.jpg from the frame at startMs, at twice the strip thumbnail size;
     * the outcome is only logged.
     */
    private void saveThumbnail(String projectDir) {
        String thumbTime = getFormattedTime(startMs);
        String[] tCommand = {
                "-ss",
                thumbTime,
                "-i",
                videoPath,
                "-s",
                (thumbWidth * 2) + "x" + (thumbHeight * 2),
                "-vframes:v",
                "1",
                projectDir + "thumb.jpg"
        };

        FFmpegKit.executeWithArgumentsAsync(tCommand, session -> {
            if (ReturnCode.isSuccess(session.getReturnCode())) {
                Log.i(TAG, "Async command execution completed successfully.");
            } else if (ReturnCode.isCancel(session.getReturnCode())) {
                Log.i(TAG, "Async command execution cancelled by user.");
            } else {
                Log.i(TAG, String.format("Async command execution failed with returnCode=%s.",
                        session.getReturnCode()));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Tears down the receiver, the running task and the player; clearing player also stops the
        // playback loop.
        if (ffmpegProgressBroadcast != null) {
            ffmpegProgressBroadcast.unregisterReceiver();
            ffmpegProgressBroadcast = null;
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

    private void showToast(String text) {
        // Concatenating with "" turns a null text into "null" instead of failing.
        Toast.makeText(this, "" + text, Toast.LENGTH_LONG).show();
    }

    /**
     * Saves fps, the even dimensions and the span length in ms to the project, then replaces this
     * screen with the editor for the media type.
     */
    private void openNextActivity() {
        long videoDuration = (endMs - startMs);
        new VideoProjectManager(this).setVideoData(projectId, fps, videoWidth, videoHeight, videoDuration);
        Intent intent = new Intent(this, VideoDrawingActivity.class);
        if (mediaType.equals(TYPE_STICKERS)) {
            intent = new Intent(this, VideoStickersActivity.class);
        }
        intent.putExtra("projectID", projectId);
        startActivity(intent);
        finish();
    }

    private void restartVideo() {
        // Returns to the trim start; called by the playback loop at the end bound.
        player.seekTo(startMs);
    }

    /**
     * For example, 3725000 ms is 3725 s, which gives "01:02:05". Hours are not wrapped, and the
     * input is truncated to whole seconds.
     */
    public static String getDateFromMillis(long millis) {
        int totalSeconds = (int) (millis / 1000);
        int seconds = totalSeconds % 60;
        int totalMinutes = totalSeconds / 60;
        int minutes = totalMinutes % 60;
        int hours = totalMinutes / 60;
        return String.format(
                Locale.ENGLISH,
                "%02d:%02d:%02d", hours, minutes, seconds
        );
    }

    /**
     * Same hh:mm:ss shape as getDateFromMillis, built with TimeUnit; for example, 125000 ms gives
     * "00:02:05".
     */
    private String getFormattedTime(long millis) {
        return String.format(
                Locale.ENGLISH,
                "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }

    /**
     * Takes seconds, matching the seek bar's maximum set in setTrimUI.
     */
    void updateProgressBar(long p) {
        seekBar.setProgress((int) p);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses playback and restores the play icon.
        player.setPlayWhenReady(false);
        playImage.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        player.setPlayWhenReady(false);
        playImage.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the logo on each resume, so it matches the purchase state at that moment.
        setLayout();
    }

    /**
     * FFMPEGTask receives frameCount alongside the command, and its progress returns through
     * ffmpegProgressBroadcast.
     */
    private void executeCmd(String[] ffmpeg_command) {
        ffmpegTask = new FFMPEGTask(VideoCropActivity.this);
        ffmpegTask.executeTask(ffmpeg_command, frameCount);
    }


    /**
     * Offers to import only the first 10 seconds from startMs, or to open the premium offering.
     */
    private void showMaxFreeDurationDialog() {
        String msg;
        msg = getString(R.string.max_frames_social_message);

        new AlertDialog.Builder(this).setMessage(msg).setCancelable(true).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getString(R.string.continue_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // For example, startMs 4000 gives endMs 14000, and at 30 fps frameCount becomes
                // 300.
                endMs = startMs + (10 * 1000);
                frameCount = ((int) (endMs / 1000 - startMs / 1000)) * fps;
                player.setPlayWhenReady(false);
                importFrames();
            }
        }).setNegativeButton(getString(R.string.buy_pro), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                PhUtils.showPremiumOffering(VideoCropActivity.this, "max_duration_dialog");
            }
        }).show();
    }
}
