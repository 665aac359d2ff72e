/*
 * Lets the user pick a video, preview it in an ExoPlayer, choose a whole-second range with a
 * slider, and hand that range to an FFmpeg service that writes frames and a clip into a new
 * project. The picker opens from onCreate, either directly or through the permission callback.
 * onActivityResult then passes the chosen Uri to setTrimUI, which prepares the player, reads
 * metadata, fills thumbnails and starts a polling loop. startMillis and endMillis are shared by
 * the slider, the loop, the labels and importFrames, while isPro, set by billing callbacks on each
 * resume, decides whether ranges over ten seconds are allowed. Progress comes back through a local
 * broadcast receiver registered in onCreate and unregistered in onDestroy.
 */
package com.welledor.ig;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import nl.bravobit.ffmpeg.FFmpeg;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class VideoCropActivity extends AppCompatActivity {

    ImageView navBack, navOk, navLogo;
    ConstraintLayout constraintLayout;
    FrameLayout mainFrame;
    RangeSlider rangeSlider;
    SeekBar videoSeekBar;
    /**
     * videoWidth and videoHeight hold the displayed orientation after the rotation swap in
     * setTrimUI. viewWidth and viewHeight are measured from sizeView after layout, and viewHeight
     * becomes the FFmpeg scale height.
     */
    int videoHeight, videoWidth, viewHeight, viewWidth;
    /**
     * Created in setTrimUI and released at the end of setThumbnails, so it is not usable after the
     * thumbnails are filled.
     */
    MediaMetadataRetriever retriever;
    PlayerView playerView;
    SimpleExoPlayer player;
    String videoPath;
    TextView startText, endText, totalText;
    View sizeView;
    VideoProjectManager projectManager;
    String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Filled by importFrames and passed on to the drawing activity once the service reports the
     * job finished.
     */
    String projectId = "";
    private ProgressDialog progressDialog;
    FFMPEGProgressReceiver progressReceiver;
    /**
     * Reposts itself every 10 ms on the handler made in setTrimUI until player becomes null.
     */
    Runnable progressRunnable;
    int pickRequestCode = 99;
    ImageView playButton;
    /**
     * The trim range in milliseconds. Slider moves store whole seconds times 1000, but endMillis
     * starts as the raw clip duration, so it can hold a fractional second.
     */
    long startMillis = 0, endMillis = 0;
    /**
     * framesPerSecond comes from getFps and is 0 when no rate is found. totalFrames is fps times
     * whole seconds of range and is sent to the service.
     */
    int framesPerSecond = 0, totalFrames = 0;
    private String logTag = "VideoCropActivity";


    //In App Purchase
    BillingClient billingClient;
    /**
     * Stays false until billing setup finds a qualifying purchase, so a free user is assumed while
     * billing connects.
     */
    boolean isPro = false;
    AlertDialog proDialog;


    /**
     * Continues startup after the permission prompt: the picker opens on grant, and the activity
     * closes on refusal.
     */
    PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void permissionGranted() {
            pickVideo();
        }

        @Override
        public void permissionRefused() {
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_video_crop);
        Nammu.init(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.working));
        progressDialog.setCancelable(false);
        setReceiver();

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
        playButton = findViewById(R.id.img_play);
        videoSeekBar = findViewById(R.id.video_seekbar);
        videoSeekBar.setIndeterminate(false);
        // The progress track is tinted transparent and the bar is disabled, so it only shows the
        // playhead set by updateProgressBar and cannot be dragged.
        videoSeekBar.getProgressDrawable().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
        videoSeekBar.setEnabled(false);

        playerView = (PlayerView) findViewById(R.id.exoPlayerView);
        playerView = findViewById(R.id.exoPlayerView);
        playerView.hideController();

        player = ExoPlayerFactory.newSimpleInstance(this);
        // EXACT seeking makes slider seeks land on the requested millisecond instead of the
        // nearest keyframe.
        player.setSeekParameters(SeekParameters.EXACT);

        // Tapping the video toggles playback, and the play overlay is visible exactly while
        // playback is paused.
        playerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.getPlayWhenReady()) {
                    player.setPlayWhenReady(false);
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    player.setPlayWhenReady(true);
                    playButton.setVisibility(View.GONE);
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

        // Durations use truncated seconds. For example, start 3400 ms and end 15900 ms give 15 - 3
        // = 12 seconds, and at 30 fps totalFrames is 360.
        navOk.setOnClickListener(v -> {

            int secondsDuration = (int) (endMillis / 1000 - startMillis / 1000);
            totalFrames = framesPerSecond * secondsDuration;
            // Free users with more than 10 seconds may cut the range to its first 10 seconds or
            // open the purchase screen. Otherwise free users take the same frame-count check as
            // pro users.
            if (!isPro) {
                if (secondsDuration > 10) {

                    new AlertDialog.Builder(VideoCropActivity.this)
                            .setMessage(getString(R.string.max_frames_message))
                            .setCancelable(true)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(getString(R.string.continue_text), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // Keeps the chosen start and moves the end 10 s later, for
                                    // example 5000 to 15000 ms, then recomputes totalFrames as fps
                                    // times 10.
                                    endMillis = startMillis + 10000;
                                    totalFrames = framesPerSecond * (int) (endMillis / 1000 - startMillis / 1000);
                                    player.setPlayWhenReady(false);
                                    importFrames();


                                }
                            })
                            .setNegativeButton(getString(R.string.buy_pro), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(VideoCropActivity.this, BuyProActivity.class));
                                }
                            }).show();
                } else {
                    // Over 100 frames, the user is asked to confirm with the count shown. "No"
                    // does nothing and leaves the range unchanged.
                    if (totalFrames > 100) {

                        new AlertDialog.Builder(VideoCropActivity.this)
                                .setMessage(getString(R.string.frame_working_1) + totalFrames + " " + getString(R.string.frame_working_2))
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        player.setPlayWhenReady(false);
                                        importFrames();


                                    }
                                })
                                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).show();
                    } else {
                        player.setPlayWhenReady(false);
                        importFrames();
                    }
                }

            } else {
                if (totalFrames > 100) {

                    new AlertDialog.Builder(VideoCropActivity.this)
                            .setMessage(getString(R.string.frame_working_1) + totalFrames + " " + getString(R.string.frame_working_2))
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    player.setPlayWhenReady(false);
                                    importFrames();


                                }
                            })
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).show();
                } else {
                    player.setPlayWhenReady(false);
                    importFrames();
                }

            }
        });
        // The prompt appears only when neither storage permission is held. If either one is
        // granted, the picker opens directly.
        if (!Nammu.checkPermission(permissions[0]) && !Nammu.checkPermission(permissions[1])) {
            Nammu.askForPermission(this, permissions, permissionCallback);
        } else {
            pickVideo();
        }
        rangeSlider = findViewById(R.id.range_slider);
        // The slider reports whole-second tick positions, which are multiplied by 1000 to seek and
        // store milliseconds. LEFT moves the start and RIGHT the end. Pausing first stops the
        // polling loop from moving the seek bar, so the bar shows the handle just dragged.
        rangeSlider.setRangeChangeListener(new RangeSlider.OnRangeChangeListener() {
            @Override
            public void onRangeChange(RangeSlider rangeSlider, int start, int end, int type) {
                player.setPlayWhenReady(false);
                playButton.setVisibility(View.VISIBLE);
                if (type == RangeSlider.LEFT) {
                    player.seekTo(start * 1000);
                    startMillis = start * 1000;
                    updateProgressBar(start);

                } else if (type == RangeSlider.RIGHT) {
                    player.seekTo(end * 1000);
                    endMillis = end * 1000;
                    updateProgressBar(end);
                }
                updateTimeLabels();
            }
        });


    }

    /**
     * Passes projectId under the "projectID" key and finishes, so Back from the drawing screen
     * does not return here.
     */
    private void openVideoDrawingActivity() {
        Intent intent = new Intent(this, VideoDrawingActivity.class);
        intent.putExtra("projectID", projectId);
        startActivity(intent);
        finish();
    }


    /**
     * Called by the polling loop when playback reaches endMillis, making the preview loop within
     * the chosen range.
     */
    private void restartVideo() {
        logText("Restarted");
        player.seekTo(startMillis);
    }

    /**
     * All three labels use truncated seconds. For example, start 2000 and end 14000 without pro
     * show a total of "00:12 (PRO)", marking a range beyond the free limit.
     */
    void updateTimeLabels() {
        startText.setText(DateUtils.formatElapsedTime(startMillis / 1000));
        endText.setText(DateUtils.formatElapsedTime(endMillis / 1000));

        long total = (endMillis / 1000) - (startMillis / 1000);
        if (!isPro && total > 10) {
            totalText.setText(DateUtils.formatElapsedTime(total) + " (PRO)");
        } else {
            totalText.setText(DateUtils.formatElapsedTime(total));
        }
    }


    /**
     * Opens a video-only single-type picker. The selection comes back in onActivityResult under
     * pickRequestCode.
     */
    private void pickVideo() {

        Matisse.from(this)
                .choose(MimeType.ofVideo())
                .countable(false)
                .theme(R.style.imagepicker)
                .showSingleMediaType(true)
                .thumbnailScale(.85f)
                .imageEngine(new GlideEngine())
                .forResult(pickRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other outcome, including cancelling the picker, closes the activity, since there is
        // no video to trim.
        if (requestCode == pickRequestCode && resultCode == RESULT_OK) {
            List<Uri> imageList = Matisse.obtainResult(data);
            // Only the first selection is used. The Uri feeds the player and the retriever, while
            // the resolved file path feeds getFps and the FFmpeg command.
            Uri imageUri = imageList.get(0);
            videoPath = VideoPathHelper.getPath(this, imageUri);

            setTrimUI(imageUri);
        } else {
            finish();
        }
    }

    private void setTrimUI(Uri databaseUri) {
        try {
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                    this, Util.getUserAgent(this, "yourApplicationName"));
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource
                    .Factory(dataSourceFactory).createMediaSource(databaseUri);
            player.prepare(mediaSource);

            retriever = new MediaMetadataRetriever();
            // Any missing metadata value makes the parse calls below throw. The outer catch then
            // shows the unsupported-video toast and closes.
            retriever.setDataSource(this, databaseUri);
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String frames = getFps();
            String resolution = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) + " X " + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            float rotation = Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));

            logText("Video Rotation : " + rotation);

            // Portrait videos report swapped dimensions
            if (rotation == 90 || rotation == 270) {
                int t = videoHeight;
                videoHeight = videoWidth;
                videoWidth = t;
            }
            // Runs after the swap so the preview frame's ratio matches the orientation the video
            // is shown in.
            applyAspectRatio();

            framesPerSecond = Integer.parseInt(frames);
            long videoTime = Long.parseLong(time);


            // The initial range is the whole clip. The seek bar and slider count whole seconds, so
            // 12,500 ms gives 12 steps.
            endMillis = videoTime;
            videoSeekBar.setMax((int) (videoTime / 1000));
            updateTimeLabels();

            // If the slider rejects the tick count, the video is treated as too short and the
            // activity closes.
            try {
                rangeSlider.setTickCount((int) (videoTime / 1000));
            } catch (Exception e) {
                showToast("Video too short, please select another video!");
                e.printStackTrace();
                finish();
            }


            logText("   ");
            logText("Video length : " + String.format(Locale.ENGLISH, "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(videoTime),
                    TimeUnit.MILLISECONDS.toSeconds(videoTime)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(videoTime))));
            logText("Frames : " + frames);
            logText("Resolution : " + resolution);
            logText("   ");

            // Also releases the retriever, so no metadata reads may follow this call.
            setThumbnails(videoTime);

            // Created on the thread running onActivityResult, so the polling loop runs on the main
            // thread and may touch views.
            final Handler handler = new Handler();

            progressRunnable = new Runnable() {
                @Override
                public void run() {

                    // onDestroy sets player to null, and returning here without reposting ends the
                    // loop.
                    if (player == null) {
                        return;
                    }
                    if (player.getPlayWhenReady()) {
                        try {
                            // Compares whole seconds, so with end 14000 ms the restart fires once
                            // the position reaches 14000 ms.
                            long currentTime = player.getCurrentPosition() / 1000;

                            if (currentTime >= (endMillis / 1000))
                                restartVideo();
                            updateProgressBar(currentTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    handler.postDelayed(progressRunnable, 10);
                }
            };
            handler.postDelayed(progressRunnable, 0);

        } catch (Exception e) {
            showToast("Video not supported, please select another video!");
            e.printStackTrace();
            finish();
        }

    }

    /**
     * Reads tracks by file path rather than Uri. If several video tracks carry a frame rate, the
     * last one wins, and any failure leaves "0", which the caller then parses.
     */
    private String getFps() {

        MediaExtractor extractor = new MediaExtractor();
        int frameRate = 0;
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
        return frameRate + "";
    }


    /**
     * The seek bar's scale is whole seconds, matching the max set in setTrimUI.
     */
    private void updateProgressBar(long currentTime) {
        videoSeekBar.setProgress((int) currentTime);
    }

    /**
     * Evenly spaces six frames in microseconds. For example, 12,000 ms gives a step of 2,000,000
     * µs, so frames come from 0, 2, 4, 6, 8 and 10 s. Each is the nearest sync frame. Errors are
     * logged instead of rethrown, so the trim UI still opens with missing thumbnails.
     */
    private void setThumbnails(long videoTime) throws IOException {
        try {
            int frames = 6;
            // getFrameAtTime expects microseconds
            long eachStepSize = (videoTime * 1000) / frames;
            long currentTime = 0;
            for (int i = 1; i <= frames; i++) {
                logText("currentTime : " + currentTime);
                Bitmap bitmap = retriever.getFrameAtTime(currentTime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (i == 1) {
                    ((ImageView) findViewById(R.id.thm_1)).setImageBitmap(bitmap);
                } else if (i == 2) {
                    ((ImageView) findViewById(R.id.thm_2)).setImageBitmap(bitmap);

                } else if (i == 3) {
                    ((ImageView) findViewById(R.id.thm_3)).setImageBitmap(bitmap);

                } else if (i == 4) {
                    ((ImageView) findViewById(R.id.thm_4)).setImageBitmap(bitmap);

                } else if (i == 5) {
                    ((ImageView) findViewById(R.id.thm_5)).setImageBitmap(bitmap);

                } else {
                    ((ImageView) findViewById(R.id.thm_6)).setImageBitmap(bitmap);

                }
                currentTime += eachStepSize;
            }
            retriever.release();
        } catch (Exception ex) {
            retriever.release();
            logText("MediaMetadataRetriever got exception:" + ex);
        }

    }

    /**
     * Formats milliseconds as HH:MM:SS for FFmpeg and drops the sub-second part. For example,
     * 3,725,000 ms is 3725 s, which gives hours 1, minutes 2, seconds 5, or "01:02:05".
     */
    public static String getDateFromMillis(long d) {

        String time = "";

        int seconds = (int) (d / 1000) % 60;
        int minutes = (int) ((d / (1000 * 60)) % 60);
        int hours = (int) (d / 1000) / 60 / 60;

        time = String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds);

        return time;
    }

    /**
     * Creates a fresh project on every call, then builds FFmpeg arguments. They cut from start to
     * end, scale to viewHeight with width -1 keeping the aspect ratio, and write numbered JPEGs at
     * quality 2 plus an mp4 in the project folder.
     */
    final void importFrames() {
        projectId = projectManager.createNewProject();
        String projectDir = projectManager.getProjectPath(projectId);
        String fileName = projectDir + "img%04d.jpg";
        String mp4File = projectDir + projectId + ".mp4";
        String[] cmd = {"-ss", getDateFromMillis(startMillis), "-to", getDateFromMillis(endMillis), "-i", videoPath, "-qscale:v", "2", "-vf", "scale=-1:" + viewHeight, fileName, mp4File};
        logText("Cmd : " + Arrays.toString(cmd));
        executeCmd(cmd);
    }


    /**
     * Returns with only a toast when FFmpeg is unsupported on the device. Otherwise it shows the
     * non-cancelable dialog and starts FFMPEGService with the command and frame total. Only the
     * receiver dismisses that dialog.
     */
    private void executeCmd(String[] cmd) {
        FFmpeg ffmpeg = FFmpeg.getInstance(this);
        if (!ffmpeg.isSupported()) {
            showToast(getString(R.string.cannot_export));
            return;
        }
        progressDialog.show();
        Intent intent = new Intent(getApplicationContext(), FFMPEGService.class);
        intent.putExtra("cmd", cmd);
        intent.putExtra("totalFrames", totalFrames);
        startService(intent);
    }

    /**
     * Listens on the local broadcast bus for the "percentDone" action that carries the service's
     * progress.
     */
    private void setReceiver() {
        progressReceiver = new FFMPEGProgressReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("percentDone");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(progressReceiver, intentFilter);
    }

    /**
     * Pauses whenever the activity leaves the foreground and shows the overlay, so resuming never
     * auto-plays.
     */
    @Override
    protected void onPause() {
        super.onPause();
        player.setPlayWhenReady(false);
        playButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        player.setPlayWhenReady(false);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Unregisters the receiver and releases the player. Setting player to null is what stops the
     * polling runnable.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(progressReceiver);
        player.release();
        player = null;
    }

    /**
     * Forwards results to Nammu so permissionCallback receives the grant or refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The body is empty, so every logText call in this class has no effect.
     */
    private void logText(String s) {
    }
    private void showToast(String s) {
        Toast.makeText(this, "" + s, Toast.LENGTH_LONG).show();
    }


    /**
     * Locks mainFrame to the video ratio, for example "1080:1920". sizeView is read in a posted
     * runnable after layout, so viewWidth and viewHeight stay 0 until that pass runs.
     */
    void applyAspectRatio() {
        ConstraintSet set = new ConstraintSet();
        set.clone(constraintLayout);
        set.setDimensionRatio(R.id.mainFrame, videoWidth + ":" + videoHeight);
        set.applyTo(constraintLayout);
        sizeView.post(() -> {
            viewHeight = sizeView.getHeight();
            viewWidth = sizeView.getWidth();
        });
    }


    /**
     * Values up to 90 show a percentage, higher values show a finishing message, and 999 dismisses
     * the dialog and opens the drawing screen with the current projectId.
     */
    private class FFMPEGProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int pD = intent.getIntExtra("percentDone", 0);
            if (pD == 999) {
                progressDialog.dismiss();
                openVideoDrawingActivity();
            } else {
                if (pD <= 90) {
                    progressDialog.setMessage(getString(R.string.importing) + " " + pD + getString(R.string.percent_done));
                } else {
                    progressDialog.setMessage(getString(R.string.finishing_up));
                }

            }
        }
    }

    /**
     * Billing is checked on every resume, so returning from the purchase screen refreshes isPro
     * and the logo.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initializeBilling();
    }

    private void initializeBilling() {

        // The client is built once and reused, but startConnection runs again on each resume.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                    //no-op
                }
            }).build();
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Only a response code of 0 updates isPro. Any other setup result leaves the
                // previous value, while a disconnect forces the free state.
                if (responseCode == 0) {
                    logText("BillingSetupFinished");
                    if (userHasProAccess()) {
                        isPro = true;
                        navLogo.setImageResource(R.drawable.ic_nav_logo_scribbl_pro);
                    } else {
                        isPro = false;
                        navLogo.setImageResource(R.drawable.ic_nav_logo_scribbl);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                isPro = false;
                navLogo.setImageResource(R.drawable.ic_nav_logo_scribbl);
            }
        });
    }


    /**
     * Checks cached in-app purchases for the one-time SKU first, then subscriptions for the
     * monthly SKU. The first case-insensitive match returns true, and null lists are skipped.
     */
    private boolean userHasProAccess() {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

        List<Purchase> purchases = result.getPurchasesList();

        if (purchases != null) {
            Iterator iterator = purchases.iterator();
            while (iterator.hasNext()) {
                Purchase purchase = (Purchase) iterator.next();
                String sku = purchase.getSku();
                if (sku.equalsIgnoreCase("com.welledor.ig.onetime")) {
                    logText("userHasLifetimeAccess true");
                    return true;
                }
            }
        }

        result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        purchases = result.getPurchasesList();

        if (purchases != null) {
            Iterator iterator = purchases.iterator();
            while (iterator.hasNext()) {
                Purchase purchase = (Purchase) iterator.next();
                String sku = purchase.getSku();
                if (sku.equalsIgnoreCase("com.welledor.ig.monthly")) {
                    logText("userHasSubscriptionAccess true");
                    return true;
                }
            }
        }
        logText("userHasProAccess false");
        return false;
    }


    /**
     * Assigns proDialog before showing it so the buy button's listener can dismiss it. The
     * transparent window background leaves only the inflated layout visible.
     */
    public void showProDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_unlock_pro, null);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setView(dialogView);
        Button btn_buy = dialogView.findViewById(R.id.btn_buy);
        btn_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proDialog.dismiss();
                Intent intent = new Intent(VideoCropActivity.this, BuyProActivity.class);
                startActivity(intent);
            }
        });
        proDialog = builder.create();
        proDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        proDialog.show();
    }


}
