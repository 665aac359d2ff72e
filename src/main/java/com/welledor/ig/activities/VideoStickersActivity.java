/*
 * Overlays animated stickers on a project's preview video, keeps every sticker's per-frame image
 * and transform in step with playback, and renders the result into a new video saved to the
 * gallery. onCreate reads the project's video size, prepares an ExoPlayer preview whose first
 * STATE_READY fixes frameRate, the watermark size and durationMs, and starts a 10 ms polling loop
 * that feeds updateStickers. Saved stickers come back through loadStickers,
 * checkProjectAnimations, any needed downloads and then addNextStickerToList, one sticker at a
 * time. Each sticker's StickerProperties hold a path list and a matrix list indexed by video
 * frames since its start time (getAnimationIndex); gesture and dialog edits write into those lists
 * and saveStickers persists them as JSON. Export chains LongOperation and saveImage once per frame
 * to write PNGs, then saveFfmpeg composes them over the source video, and the progress broadcast's
 * 999 value starts SaveToGallery.
 */
package com.welledor.ig.activities;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.Log;
import android.util.Pair;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welledor.ig.FFMPEGProgressBroadcast;
import com.welledor.ig.FFMPEGTask;
import com.welledor.ig.R;
import com.welledor.ig.ServerData;
import com.welledor.ig.StickerProperties;
import com.welledor.ig.StickerSettings;
import com.welledor.ig.Utils;
import com.welledor.ig.VideoProjectManager;
import com.welledor.ig.adapters.StickersAdapter;
import com.welledor.ig.base.BaseActivity;
import com.welledor.ig.helpers.VideoURIHelper;
import com.welledor.ig.utils.FileUtils;
import com.welledor.ig.utils.PhUtils;
import com.welledor.ig.views.StickerExportView;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.StickerView;
import com.telriro.ads.banner.PhShimmerBannerAdView;
import com.telriro.premiumhelper.PremiumHelper;
import com.telriro.storagehelper.StorageHelper;
import com.telriro.storagehelper.utils.StorageResult;

import io.reactivex.disposables.CompositeDisposable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoStickersActivity extends BaseActivity implements ColorPickerDialogListener {
    public String projectID;
    public String projectPath;
    public boolean expanded = false;
    public boolean muted = false;
    public List<StickerSettings> stickerSettingsList;
    String inputVideoPath;
    /**
     * True only while a restore is downloading missing animations; checkNext reads it to decide
     * between counting down downloads and adding a newly picked sticker.
     */
    boolean pendingDownloads = false;
    boolean settingsDialogInitialized = false;
    boolean projectDialogInitialized = false;
    /**
     * -1 means no colour has been copied yet; pasteOverlayColor does nothing and
     * openStickerSettings hides the paste button while it holds -1.
     */
    int copiedOverlayColor = -1;
    boolean watermarkEnabled = true;
    /**
     * Zero-based index of the next frame to render during export; saveImage advances it and
     * SaveToGallery.onPostExecute sets it back to 0.
     */
    int exportFrameIndex = 0;
    List<StickerProperties> stickerPropertiesList;
    List<Sticker> stickers;
    /**
     * Position in stickerPropertiesList reached by the sequential restore in addNextStickerToList;
     * loadStickers sets it to 0 before the restore starts.
     */
    int stickerIndex;
    /**
     * Scratch list that several methods replace with a new ArrayList each time they use it; it
     * carries no state from one call to the next.
     */
    List<Matrix> matrixList;
    Sticker selectedSticker;
    ImageView tempImageView;
    /**
     * Stays -1 until the player first reports STATE_READY; every frame/time conversion and every
     * matrix-list length uses it, so sticker work before that point gets wrong counts.
     */
    float frameRate = -1;
    private StickersAdapter stickersAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private VideoProjectManager videoProjectManager;
    LinearLayout recyclerLayout;
    FrameLayout.LayoutParams layoutParams;
    LinearLayout expandIconLayout;
    ImageView expandButton;
    ImageView optionsButton;
    StickerView stickerView;
    ImageView watermarkView;
    ImageView navLogo;
    CheckBox watermarkCheckBox;
    boolean exporting = false;
    TextView timeText, exportProgressText, totalTimeText;
    ImageView playButton, nextButton, previousButton, audioButton;
    ProgressBar loadingBar, exportProgressBar;
    FrameLayout frameContainer;
    private GridLayoutManager gridLayoutManager;
    private GestureDetector gestureDetector;
    LinearLayout exportViewLayout;
    RecyclerView stickersRecycler;
    AlertDialog settingsDialog, projectSettingsDialog;
    EditText durationInput;
    Button saveDurationButton;
    SeekBar seekBar;
    LinearLayout duplicateButton, colorButton, removeButton, bringToFrontButton,
            sendToBackButton, copyColorButton, pasteColorButton,
            pastePreviousButton, pasteNextButton, pasteAllButton;
    /**
     * Animation name paired with the required file count for each animation the restore must
     * download; checkNext removes one entry per finished download.
     */
    List<Pair<String, Integer>> pendingAnims;
    /**
     * Zero until the first STATE_READY; the seek bar counts in 10 ms units derived from it, and
     * moveFrame clamps seeks to it.
     */
    long durationMs = 0;
    String logTag = "VideoStickersActivity";
    String currentAnimName;
    /**
     * Number of files an animation's cache folder must hold before getSticker treats it as already
     * downloaded.
     */
    int requiredFileCount;
    /**
     * Adapter position to scroll to after the next collapse, or -1 to keep the grid's first
     * visible item.
     */
    int pendingScrollPosition = -1;
    PlayerView playerView;
    SimpleExoPlayer player;
    /**
     * formatWidth and formatHeight come from the decoded video format and size the on-screen
     * watermark; frameHeight is the full container height and is the expanded panel's height.
     */
    int formatWidth = 0, formatHeight = 0, frameHeight;
    Bitmap watermarkBitmap, exportBitmap;
    /**
     * A new list copied from the sticker view when export starts, so adding or removing stickers
     * during export does not change which ones are rendered; the Sticker objects themselves are
     * shared.
     */
    List<Sticker> snapshotStickers;
    String outputFileName, outputPath;
    Runnable progressRunnable;
    float savedVolume;
    boolean touchMoved = false;
    /**
     * Raw screen Y of the previous touch event; it is updated on every move, so each move's dy is
     * only the change since the last event.
     */
    int touchStartY;
    List<String> pathList;
    File savedVideoFile, exportFolder;
    LinearLayout exportOptionButton, resetProjectButton;
    Uri savedVideoUri;
    /**
     * Number of video frames the export renders, from durationMs and frameRate.
     */
    int totalFrames;
    int outputDurationSeconds;
    /**
     * On-screen sticker view width divided by the video's pixel width; getResizedMatrix divides by
     * it to move transforms from view space to video space.
     */
    float scaleFactor;
    int videoWidth;
    int videoHeight;
    ProgressDialog progressDialog;
    StickerExportView stickerExportView;
    private FFMPEGProgressBroadcast ffmpegProgressBroadcast;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private PhShimmerBannerAdView bannerWrapper;
    private FFMPEGTask ffmpegTask;

    /**
     * Draws the source onto a new bitmap of the requested size through a scale matrix pivoted at
     * the origin, with filtering and antialiasing, keeping the source's bitmap config; scaling
     * 100×50 to 200×100 gives scaleX 2 and scaleY 2.
     */
    private static Bitmap createScaledBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, bitmap.getConfig());

        float scaleX = newWidth / (float) bitmap.getWidth();
        float scaleY = newHeight / (float) bitmap.getHeight();
        float pivotX = 0;
        float pivotY = 0;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return scaledBitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate with transparent dark system bars so the
        // layout draws behind them; handleFullscreenInsets then adjusts for the insets.
        androidx.activity.EdgeToEdge.enable(this, androidx.activity.SystemBarStyle.dark(android.graphics.Color.TRANSPARENT), androidx.activity.SystemBarStyle.dark(android.graphics.Color.TRANSPARENT));
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_video_stickers);
        Utils.handleFullscreenInsets(this);

        // The receiver is registered here and unregistered in onDestroy; its percent LiveData
        // reports FFmpeg progress while exporting.
        ffmpegProgressBroadcast = new FFMPEGProgressBroadcast(this);
        ffmpegProgressBroadcast.registerReceiver();

        // The observer is attached before the progress views are looked up, hence the null guard.
        // The value 999 is treated as the completion signal and starts the gallery copy; 1 to 100
        // shows the rendering percentage and fills the bar; anything else shows the plain
        // rendering text.
        ffmpegProgressBroadcast.getPercentLiveData().observe(this, number -> {
            if (exportProgressText == null || exportProgressBar == null) return;
            if (number == 999) {
                finishOperation();
            } else if (number > 0 && number <= 100) {
                showExportView();
                exportProgressText.setText(getString(R.string.rendering) + "   " + number + getString(R.string.percent_done));
                exportProgressBar.setProgress(number);
            } else {
                exportProgressText.setText(getString(R.string.rendering));
            }
        });


        // The project folder holds both the source video, named by the project ID, and a preview
        // copy with a preview_ prefix; only the source is fed to FFmpeg, while the preview is what
        // the player shows.
        projectID = getIntent().getStringExtra("projectID");
        videoProjectManager = new VideoProjectManager(this);
        projectPath = videoProjectManager.getProjectPath(projectID);
        inputVideoPath = projectPath + projectID + ".mp4";
        // A missing project record closes the screen; a JSON error only logs, leaving videoWidth
        // and videoHeight at 0.
        try {
            JSONObject videoData = videoProjectManager.getVideoData(projectID);
            if (videoData == null) {
                Toast.makeText(this, R.string.error_opening_project, Toast.LENGTH_SHORT).show();
                finishAfterTransition();
                return;
            }
            videoHeight = videoData.getInt("videoHeight");
            videoWidth = videoData.getInt("videoWidth");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        navLogo = findViewById(R.id.nav_logo);
        optionsButton = findViewById(R.id.img_options);
        timeText = findViewById(R.id.txt_time);
        playButton = findViewById(R.id.img_play);
        nextButton = findViewById(R.id.img_next);
        previousButton = findViewById(R.id.img_previous);
        audioButton = findViewById(R.id.img_audio);
        tempImageView = findViewById(R.id.tempImg);
        exportViewLayout = findViewById(R.id.exportView);
        totalTimeText = findViewById(R.id.txt_total_time);
        stickersRecycler = findViewById(R.id.stickers_recycler_view);
        recyclerLayout = findViewById(R.id.recycler_layout);
        expandButton = findViewById(R.id.img_expand_stickers);
        frameContainer = findViewById(R.id.mainFrame);
        expandIconLayout = findViewById(R.id.expand_icon_layout);
        watermarkView = findViewById(R.id.img_watermark);
        loadingBar = findViewById(R.id.videoLoadingBar);
        bannerWrapper = findViewById(R.id.banner_container);

        // Tapping the logo saves the current stickers.
        navLogo.setOnClickListener(view -> {
            saveStickers();
        });

        // Runs after layout, so frameHeight is 0 until the posted callbacks have run.
        calculateFrameHeight();

        exportProgressText = findViewById(R.id.txt_export_progress);
        exportProgressBar = findViewById(R.id.progressbar_export);

        // This dialog covers the restore; addNextStickerToList or loadStickers dismisses it, and
        // it is shown again for each sticker download.
        progressDialog = new ProgressDialog(VideoStickersActivity.this);
        progressDialog.setMessage(getString(R.string.working));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The three-column grid is used while the panel is expanded and the horizontal list while
        // it is collapsed; expand and collapse swap them and keep the scroll position.
        gridLayoutManager = new GridLayoutManager(this, 3);
        mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        stickersRecycler.setLayoutManager(mLinearLayoutManager);
        gestureDetector = new GestureDetector(this, new VideoStickersActivity.SingleTapConfirm());


        // The expand handle both taps and drags. A confirmed single tap becomes a click, which
        // toggles the panel; a drag resizes the panel between 110 dp and frameHeight; on release,
        // a panel taller than 110 dp snaps fully open if it was collapsed, and one shorter than
        // frameHeight snaps closed if it was expanded.
        expandButton.setOnTouchListener((v, event) -> {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) recyclerLayout.getLayoutParams();
            if (gestureDetector.onTouchEvent(event)) {
                cancelScaleAnimation(v);
                expandButton.performClick();
                return true;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startScaleAnimation(v);
                    touchStartY = (int) event.getRawY();
                    // Returning true on ACTION_DOWN is what keeps the later move and up events
                    // coming to this listener.
                    return true;
                case MotionEvent.ACTION_UP:
                    cancelScaleAnimation(v);
                    if (!touchMoved) {

                        touchMoved = false;
                    } else {
                        touchMoved = false;
                    }
                    if (params.height > Utils.dpToPx(110) && !expanded) {
                        expandStickerLayout();
                    } else if (params.height < frameHeight && expanded) {
                        collapseStickersLayout();
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    cancelScaleAnimation(v);
                    // Dragging up gives a negative dy and so a taller panel; for example, a 300 px
                    // panel dragged up 40 px becomes 340 px, then is clamped to the 110 dp to
                    // frameHeight range.
                    int dy = (int) event.getRawY() - touchStartY;
                    int newHeight = params.height - dy;

                    if (newHeight < Utils.dpToPx(110)) {
                        newHeight = Utils.dpToPx(110);
                    } else if (newHeight > frameHeight) {
                        newHeight = frameHeight;
                    }

                    params.height = newHeight;
                    touchStartY = (int) event.getRawY();
                    recyclerLayout.setLayoutParams(params);
                    return true;
            }
            return false;
        });


        expandButton.setOnClickListener(view -> toggleStickersLayout());
        optionsButton.setOnClickListener(view -> openProjectSettings());
        // Each arrow steps two video frames forward or back and pauses playback.
        nextButton.setOnClickListener(view -> moveFrame(2));
        previousButton.setOnClickListener(view -> moveFrame(-2));


        stickerView = findViewById(R.id.stickerView);

        stickerView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return false;
            }
        });
        // Drag and zoom finishes store the sticker's current transform into the matrix slot for
        // the current video frame, and a double tap opens the per-sticker settings dialog.
        stickerView.setOnStickerOperationListener(new StickerView.OnStickerOperationListener() {

            @Override
            public void onStickerZoomFinished(@NonNull Sticker sticker) {
                logText("onStickerZoomFinished");
                updateStickerMatrix(sticker);
            }

            @Override
            public void onStickerFlipped(@NonNull Sticker sticker) {

            }

            @Override
            public void onStickerDragFinished(@NonNull Sticker sticker) {
                logText("onStickerDragFinished");
                updateStickerMatrix(sticker);
            }

            @Override
            public void onStickerTouchedDown(@NonNull Sticker sticker) {

            }

            @Override
            public void onStickerClicked(@NonNull Sticker sticker) {

            }

            @Override
            public void onStickerDeleted(@NonNull Sticker sticker) {

            }

            @Override
            public void onStickerDoubleTapped(@NonNull Sticker sticker) {
                logText("onStickerDoubleTapped");
                openStickerSettings(sticker);
            }

            @Override
            public void onStickerAdded(@NonNull Sticker sticker) {

            }
        });


        seekBar = findViewById(R.id.video_seekbar);
        seekBar.setIndeterminate(false);
        seekBar.getProgressDrawable().setColorFilter(
                0, android.graphics.PorterDuff.Mode.MULTIPLY);
        seekBar.setEnabled(true);

        // EXACT seek parameters make seeks land on the requested position instead of a nearby
        // keyframe, which moveFrame's two-frame steps depend on.
        player = ExoPlayerFactory.newSimpleInstance(this);
        player.setSeekParameters(SeekParameters.EXACT);
        playerView = findViewById(R.id.exoPlayerView);
        playerView.hideController();
        playerView.setPlayer(player);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVideoState();
            }
        });
        Uri tempVideoUri = Uri.fromFile(new File(projectPath + "preview_" + projectID + ".mp4"));
        if (tempVideoUri == null) {
            tempVideoUri = VideoURIHelper.getVideoContentUri(this, new File(projectPath + "preview_" + projectID + ".mp4"));
        }
        final Uri uri = tempVideoUri;
        // The data source factory builds a progressive source for the local preview file, and
        // prepare starts loading it so STATE_READY can arrive.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Scribbl"));
        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        player.prepare(videoSource);

        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
            }

            // Buffering swaps the audio button for the loading bar, and ended or ready swaps them
            // back. The first READY state also fixes frameRate, the video format size (then the
            // watermark) and durationMs, each guarded by its sentinel so it is read only once.
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int state) {
                if (state == Player.STATE_BUFFERING) {
                    audioButton.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.VISIBLE);
                } else if (state == Player.STATE_ENDED) {
                    loadingBar.setVisibility(View.GONE);
                    audioButton.setVisibility(View.VISIBLE);
                } else if (state == Player.STATE_READY) {
                    audioButton.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.GONE);
                    Format videoFormat = player.getVideoFormat();
                    if (frameRate == -1) {
                        frameRate = videoFormat.frameRate;
                        logText("Fps : " + frameRate);
                    }

                    if (formatWidth == 0 || formatHeight == 0) {
                        formatWidth = videoFormat.width;
                        formatHeight = videoFormat.height;
                        logText("videoWidth : " + formatWidth);
                        logText("videoHeight : " + formatHeight);
                        setWatermark();
                    }

                    if (durationMs == 0) {
                        durationMs = player.getDuration();
                        logText("timeInMillisec : " + durationMs);
                        // Seek bar units are 10 ms: a 12,340 ms video gives a maximum of 1234, and
                        // progress 500 seeks to 5000 ms.
                        seekBar.setMax((int) (durationMs / 10));
                        timeText.setText(DateUtils.formatElapsedTime(0));
                        totalTimeText.setText("/" + DateUtils.formatElapsedTime(durationMs / 1000));
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek; updateProgress's programmatic setProgress
                                // arrives with fromUser false, so playback updates don't feed back
                                // into seeks.
                                if (fromUser) {
                                    player.seekTo(seekBar.getProgress() * 10);
                                    long currentPosition = player.getCurrentPosition();
                                    timeText.setText(DateUtils.formatElapsedTime(currentPosition / 1000));
                                    DateUtils.formatElapsedTime(currentPosition / 1000);
                                    updateStickers(currentPosition);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                        // The runnable reposts itself every 10 ms. It moves stickers only while
                        // play is requested, wraps to 0 once the position reaches durationMs, and
                        // stops reposting once onDestroy has set player to null.
                        Handler handler = new Handler();
                        progressRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (player == null) return;
                                if (player.getPlayWhenReady()) {
                                    try {
                                        long currentPosition = player.getCurrentPosition();
                                        updateProgress(currentPosition);
                                        if (currentPosition >= durationMs) {
                                            player.seekTo(0);
                                        }
                                        updateStickers(currentPosition);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                handler.postDelayed(progressRunnable, 10);
                            }
                        };
                        handler.postDelayed(progressRunnable, 0);
                    }
                }
            }
        });

        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current volume is saved before muting so unmuting restores it rather than a
                // fixed level.
                if (!muted) {
                    savedVolume = player.getVolume();
                    player.setVolume(0);
                    audioButton.setImageResource(R.drawable.ic_audio_off);
                    muted = true;
                } else {
                    player.setVolume(savedVolume);
                    audioButton.setImageResource(R.drawable.ic_audio_on);
                    muted = false;
                }
            }
        });
        // getAnimationData fills the sticker picker from catalog data, and loadStickers then
        // restores the project's saved stickers.
        setUpPressAnimations();
        getAnimationData();
        loadStickers();
    }

    /**
     * Reports a gesture only on single tap up, so the expand handle's onTouchEvent check is true
     * for taps and false for drags.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }

    /**
     * Builds the list of animations whose cache folder is missing, one entry per name and
     * file-count pair, since Pair equality compares both values. The file count is totalFrames +
     * 1. If anything is missing, the downloads run first and the restore resumes from checkNext;
     * otherwise the restore starts at once.
     */
    private void checkProjectAnimations() {
        pendingAnims = new ArrayList<>();
        for (int i = 0; i < stickerPropertiesList.size(); i++) {
            StickerProperties stickerProperties = stickerPropertiesList.get(i);
            String animName = stickerProperties.getAnimName();
            int requiredFiles = stickerProperties.getTotalFrames() + 1;
            if (!animExists(animName)) {
                Pair<String, Integer> anim = new Pair<>(animName, requiredFiles);
                if (!pendingAnims.contains(anim)) pendingAnims.add(anim);
            }
        }
        if (pendingAnims.size() > 0) {
            downloadMissingAnims();
        } else addNextStickerToList();
    }

    /**
     * Restores stickers one at a time: it loads the first frame of the sticker at stickerIndex
     * into tempImageView, wraps that drawable in a sticker carrying the saved properties, and
     * starts the next load from the callback. After the last one it installs the whole list, shows
     * the right frames for the current position and closes the dialog. stickerPropertiesList must
     * be non-empty, which loadStickers checks.
     */
    private void addNextStickerToList() {
        StickerProperties stickerProperties = stickerPropertiesList.get(stickerIndex);
        final File anim0 = new File(stickerProperties.getAnimPathList().get(0));

        Picasso.get().load(anim0).into(tempImageView, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                Drawable drawable = tempImageView.getDrawable();
                Sticker sticker = new DrawableSticker(drawable);
                sticker.setStickerProperties(stickerProperties);
                stickers.add(sticker);
                stickerIndex++;
                if (stickerIndex >= stickerPropertiesList.size()) {
                    stickerView.setStickers(stickers);
                    updateStickers(player.getCurrentPosition());
                    logText("Saved Animations Loaded");
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                } else addNextStickerToList();
            }

            @Override
            public void onError(Exception e) {
                // A frame that fails to load is replaced with a transparent drawable and handled
                // as a success, so one bad file doesn't halt the chain.
                e.printStackTrace();
                tempImageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                onSuccess();
            }
        });
    }

    /**
     * Stickers are locked while playing so gestures can't move them while frames change
     * underneath, and pauseVideo unlocks them.
     */
    private void playVideo() {
        playButton.setImageResource(R.drawable.ic_pause);
        player.setPlayWhenReady(true);
        stickerView.setLocked(true);
    }

    /**
     * Each finished download either resumes restoring the saved stickers, when pendingDownloads is
     * set and it was the last missing animation, or adds the single sticker the user picked.
     */
    private void checkNext() {
        // Success and failure both arrive here, so a failed download still counts. Completions can
        // come in any order; removing the head only counts them down, and the restore starts when
        // the list is empty.
        progressDialog.dismiss();
        if (pendingDownloads) {
            pendingAnims.remove(0);
            if (!pendingAnims.isEmpty()) return;
            pendingDownloads = false;
            addNextStickerToList();
        } else addSticker(currentAnimName);
    }

    private void pauseVideo() {
        playButton.setImageResource(R.drawable.ic_play);
        player.setPlayWhenReady(false);
        stickerView.setLocked(false);
    }

    /**
     * Two formatted copies of the current time joined together; neither pattern goes finer than
     * minutes, so two exports in the same minute get the same name.
     */
    public String getUniqueID() {
        return "" + new SimpleDateFormat("yyddmm").format(new Date()) + new SimpleDateFormat("HHmm").format(new Date());
    }

    /**
     * Works on selectedSticker, which openStickerSettings sets before the settings dialog can call
     * this.
     */
    private void pasteOverlayColor() {
        if (copiedOverlayColor == -1) return;
        selectedSticker.getStickerProperties().setOverlayColor(copiedOverlayColor);
        stickerView.refresh();
        saveStickers();
    }

    private void copyOverlayColor() {
        copiedOverlayColor = selectedSticker.getStickerProperties().getOverlayColor();
    }

    private void removeAnimation() {
        stickerView.remove(selectedSticker);
        saveStickers();
    }

    /**
     * The product frame * 1000 is an int before the float division; at 30 fps, frame 45 gives 1500
     * ms.
     */
    long frameToTime(int frame) {
        return (long) (frame * 1000 / frameRate);
    }


    /**
     * Truncates toward zero: 1510 ms at 30 fps is 45.3, which gives frame 45.
     */
    int timeToFrame(long time) {
        return (int) (time * frameRate / 1000);
    }

    /**
     * Converts the position to a frame, steps by n and converts back, then clamps to the range 0
     * to durationMs. For example, 1000 ms at 30 fps is frame 30; +2 gives frame 32, which is 1066
     * ms.
     */
    private void moveFrame(int n) {
        pauseVideo();
        long position = player.getCurrentPosition();
        int currentFrame = timeToFrame(position);
        currentFrame += n;
        position = frameToTime(currentFrame);
        if (position > durationMs) position = durationMs;
        if (position <= 0) position = 0;
        player.seekTo(position);
        updateProgress(position);
        updateStickers(position);
    }

    private void toggleVideoState() {
        if (player.getPlayWhenReady()) pauseVideo();
        else playVideo();
    }

    /**
     * The seek bar takes 10 ms units and the label shows whole elapsed seconds.
     */
    private void updateProgress(long position) {
        seekBar.setProgress((int) (position / 10));
        String currentTime = DateUtils.formatElapsedTime(position / 1000);
        timeText.setText(currentTime);
    }

    private void updateThumb(long position) {
    }

    /**
     * A sticker is shown only when the position lies between its start and end durations, both
     * inclusive; shown stickers get the frame image and transform for that position, and the view
     * is refreshed once after all of them.
     */
    private void updateStickers(long position) {
        List<Sticker> currentStickers = stickerView.getStickers();
        for (int i = 0; i < currentStickers.size(); i++) {
            Sticker sticker = currentStickers.get(i);
            if (position >= sticker.getStickerProperties().getStartDuration() && position <= sticker.getStickerProperties().getEndDuration()) {
                sticker.show = true;
                updateSticker(position, sticker);
            } else {
                sticker.show = false;
            }
        }
        stickerView.refresh();
    }

    private void updateSticker(long position, Sticker sticker) {
        // The index counts video frames since the sticker's start and is clamped to the last path,
        // so positions past the last frame keep showing it.
        int index = getAnimationIndex(position, sticker.getStickerProperties().getStartDuration());
        int listSize = sticker.getStickerProperties().getAnimPathList().size();
        if (index >= listSize) index = listSize - 1;
        String path = sticker.getStickerProperties().getAnimPathList().get(index);
        // A duplicated sticker spreads its first transform over all frames the first time it is shown
        if (!sticker.getStickerProperties().getFirstTransformed()) {
            matrixList = new ArrayList<>();
            // For example, a 2000 ms animation at 30 fps gives 60 entries; every entry refers to
            // the same Matrix object, so the stored slots must be replaced, never changed in
            // place.
            int frames = Math.round(frameRate * (sticker.getStickerProperties().getTotalDuration() * 1.f / 1000));
            Matrix firstMatrix = sticker.getStickerProperties().getMatrixList().get(sticker.getStickerProperties().getFirstTransformIndex());
            while (frames != 0) {
                matrixList.add(firstMatrix);
                frames--;
            }
            sticker.getStickerProperties().setMatrixList(matrixList);
            sticker.getStickerProperties().setFirstTransformed(true);
        }
        // The sticker gets a copy, so later on-screen changes don't alter the stored slot until
        // updateStickerMatrix writes one back.
        sticker.setMatrix(new Matrix(sticker.getStickerProperties().getMatrixList().get(index)));
        File frameFile = new File(path);
        // The frame loads asynchronously into the shared tempImageView, and the sticker takes that
        // drawable when the load succeeds; a failed load keeps the previous drawable.
        Picasso.get().load(frameFile).into(tempImageView, new Callback() {
            @Override
            public void onSuccess() {
                Drawable drawable = tempImageView.getDrawable();
                sticker.setDrawable(drawable);
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    /**
     * Checks only that the animation's cache folder exists, not how many files it holds.
     */
    private boolean animExists(String animName) {
        File anim = new File(getCacheDir(), animName);
        return anim.exists();
    }

    /**
     * Copies the matrix stored for the current video frame into every slot, so the sticker keeps
     * that placement for its whole run.
     */
    private void pastePropertiesToAllFrames() {
        int index = getAnimationIndex(player.getCurrentPosition(), selectedSticker.getStickerProperties().getStartDuration());
        matrixList = new ArrayList<>();
        Matrix targetMatrix = selectedSticker.getStickerProperties().getMatrixList().get(index);
        for (int i = 0; i < selectedSticker.getStickerProperties().getMatrixList().size(); i++) {
            selectedSticker.getStickerProperties().updateMatrixProperty(i, targetMatrix);
        }
        saveStickers();
    }

    /**
     * Writes the current frame's matrix into every later slot, from index + 1 to the end, and
     * leaves earlier slots unchanged.
     */
    private void pastePropertiesToNextFrames() {
        int index = getAnimationIndex(player.getCurrentPosition(), selectedSticker.getStickerProperties().getStartDuration());
        matrixList = new ArrayList<>();
        Matrix targetMatrix = selectedSticker.getStickerProperties().getMatrixList().get(index);
        for (int i = index + 1; i < selectedSticker.getStickerProperties().getMatrixList().size(); i++) {
            selectedSticker.getStickerProperties().updateMatrixProperty(i, targetMatrix);
        }
        saveStickers();
    }

    /**
     * Writes the current frame's matrix into every earlier slot, from index − 1 down to 0, and
     * leaves later slots unchanged.
     */
    private void pastePropertiesToPreviousFrames() {
        int index = getAnimationIndex(player.getCurrentPosition(), selectedSticker.getStickerProperties().getStartDuration());
        matrixList = new ArrayList<>();
        Matrix targetMatrix = selectedSticker.getStickerProperties().getMatrixList().get(index);
        for (int i = index - 1; i >= 0; i--) {
            selectedSticker.getStickerProperties().updateMatrixProperty(i, targetMatrix);
        }
        saveStickers();
    }

    /**
     * Stores a copy of the sticker's on-screen matrix in the slot for the current video frame and
     * persists it. For example, a sticker starting at 2000 ms, edited at 2500 ms at 30 fps,
     * updates slot 15, clamped to the last slot if the list is shorter.
     */
    private void updateStickerMatrix(Sticker sticker) {
        int index = getAnimationIndex(player.getCurrentPosition(), sticker.getStickerProperties().getStartDuration());
        int listSize = sticker.getStickerProperties().getMatrixList().size();
        if (index >= listSize) index = listSize - 1;
        Matrix stickerMatrix = new Matrix(sticker.getMatrix());
        stickerMatrix.getValues(new float[9]);
        sticker.getStickerProperties().updateMatrixProperty(index, stickerMatrix);
        saveStickers();
    }


    /**
     * Animates the panel down to 110 dp and switches back to the horizontal list. A position set
     * by getSticker takes priority over the grid's first visible item and is used only once.
     */
    public void collapseStickersLayout() {
        logText("Collapsed");
        expanded = false;
        TransitionSet transitionSet = new TransitionSet()
                .addTransition(new ChangeBounds());
        TransitionManager.beginDelayedTransition(recyclerLayout, transitionSet);
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(110));
        layoutParams.gravity = Gravity.BOTTOM;
        recyclerLayout.setLayoutParams(layoutParams);
        int firstVisiblePosition = gridLayoutManager.findFirstVisibleItemPosition();
        if (pendingScrollPosition != -1) {
            firstVisiblePosition = pendingScrollPosition;
            pendingScrollPosition = -1;
        }
        stickersRecycler.setLayoutManager(mLinearLayoutManager);
        stickersRecycler.scrollToPosition(firstVisiblePosition);
        expandButton.setImageResource(R.drawable.ic_up);
        expandIconLayout.setBackgroundResource(R.drawable.curved_top_bg);
    }

    private void toggleStickersLayout() {
        if (!expanded) expandStickerLayout();
        else collapseStickersLayout();
    }

    /**
     * Animates the panel to frameHeight and switches to the grid, keeping the list's first visible
     * item in view.
     */
    private void expandStickerLayout() {
        logText("Expanded");
        expanded = true;
        TransitionSet transitionSet = new TransitionSet()
                .addTransition(new ChangeBounds());
        TransitionManager.beginDelayedTransition(recyclerLayout, transitionSet);
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, frameHeight);
        layoutParams.gravity = Gravity.BOTTOM;
        recyclerLayout.setLayoutParams(layoutParams);
        int firstVisiblePosition = mLinearLayoutManager.findFirstVisibleItemPosition();
        stickersRecycler.setLayoutManager(gridLayoutManager);
        stickersRecycler.scrollToPosition(firstVisiblePosition);
        expandButton.setImageResource(R.drawable.ic_down);
        expandIconLayout.setBackgroundColor(Color.WHITE);
    }

    /**
     * Returns false so the buttons' own click listeners still receive the events; the listener
     * only plays the press scale animation.
     */
    private void setUpPressAnimations() {
        View.OnTouchListener animTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startScaleAnimation(v);
                        break;
                    case MotionEvent.ACTION_UP:
                        cancelScaleAnimation(v);
                        if (!touchMoved) {

                            touchMoved = false;
                        } else {
                            touchMoved = false;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        cancelScaleAnimation(v);
                        touchMoved = true;
                        break;
                }
                return false;
            }
        };

        previousButton.setOnTouchListener(animTouchListener);
        nextButton.setOnTouchListener(animTouchListener);
        optionsButton.setOnTouchListener(animTouchListener);
        playButton.setOnTouchListener(animTouchListener);
    }

    /**
     * Springs the view back from 0.6 to full size over 150 ms with an overshoot; it always starts
     * at 0.6, whatever the current scale is.
     */
    private void cancelScaleAnimation(View v) {
        ObjectAnimator scaleXUp = ObjectAnimator.ofFloat(v, "scaleX", 0.6f, 1f);
        ObjectAnimator scaleYUp = ObjectAnimator.ofFloat(v, "scaleY", 0.6f, 1f);
        scaleXUp.setDuration(150);
        scaleYUp.setDuration(150);
        scaleXUp.setInterpolator(new OvershootInterpolator());
        scaleYUp.setInterpolator(new OvershootInterpolator());
        scaleXUp.start();
        scaleYUp.start();
    }

    /**
     * Shrinks the view from full size to 0.6 over 150 ms to mark the press.
     */
    private void startScaleAnimation(View v) {
        ObjectAnimator scaleXDown = ObjectAnimator.ofFloat(v, "scaleX", 1f, 0.6f);
        ObjectAnimator scaleYDown = ObjectAnimator.ofFloat(v, "scaleY", 1f, 0.6f);
        scaleXDown.setDuration(150);
        scaleYDown.setDuration(150);
        scaleXDown.setInterpolator(new DecelerateInterpolator());
        scaleYDown.setInterpolator(new DecelerateInterpolator());
        scaleXDown.start();
        scaleYDown.start();
    }

    /**
     * Receives the colour picked in the dialog that openColorSettings opened, applies it to
     * selectedSticker and saves.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        selectedSticker.getStickerProperties().setOverlayColor(color);
        stickerView.refresh();
        saveStickers();
    }

    /**
     * Adds an animation as a sticker, downloading it first when the cache folder holds fewer than
     * animFrameIndex + 1 files; for example, index 29 needs 30 files. Silent calls come from the
     * restore: they skip the premium check, the panel collapse, the dialog and the pause. A
     * finished download is unzipped off the main thread; a failed one deletes the empty folder and
     * goes through checkNext.
     */
    public void getSticker(String animName, int scrollPosition, int animFrameIndex, boolean requiresPremium, boolean isSilent) {
        if (requiresPremium && !PhUtils.hasActivePurchase() && !isSilent) {
            PhUtils.showPremiumOffering(this, "get_sticker");
            return;
        }
        currentAnimName = animName;
        requiredFileCount = animFrameIndex + 1;
        if (expanded && !isSilent) {
            pendingScrollPosition = scrollPosition;
            collapseStickersLayout();
        }
        if (!isSilent) {
            progressDialog.show();
            if (player.getPlayWhenReady()) pauseVideo();
        }

        File animFolder = new File(getCacheDir(), animName);
        String[] files = animFolder.list();
        if (animFolder.exists() && files != null && files.length >= requiredFileCount) {
            Log.e(logTag, "file already exists");
            addSticker(animName);
        } else {
            animFolder.mkdir();
            MutableLiveData<StorageResult<File>> data = new MutableLiveData<>();
            data.observe(VideoStickersActivity.this, result -> {
                if (result instanceof StorageResult.Success) {
                    unzipFile((File) ((StorageResult.Success) result).getData());
                } else if (result instanceof StorageResult.Error) {
                    animFolder.delete();
                    checkNext();
                }
            });

            String url = StorageHelper.getDownloadUrl("animations", animName + ".zip");
            StorageHelper.downloadFile(url, getCacheDir(), data);
        }
    }

    /**
     * pendingDownloads is set before any download starts so every completion counts down the
     * pending list instead of adding a sticker. All downloads start at once.
     */
    private void downloadMissingAnims() {
        pendingDownloads = true;
        String animName;
        int requiredFiles;
        for (int i = 0; i < pendingAnims.size(); i++) {
            animName = pendingAnims.get(i).first;
            requiredFiles = pendingAnims.get(i).second;
            getSticker(animName, -1, requiredFiles, false, true);
        }
    }

    /**
     * Extraction runs on a worker thread, and checkNext is posted back to the main looper because
     * it touches dialogs and views.
     */
    private void unzipFile(File file) {
        Thread t;
        t = new Thread(new Runnable() {
            @Override
            public void run() {
                FileUtils.unzip(file, getCacheDir());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        checkNext();
                    }
                });
            }
        });
        t.start();
    }

    /**
     * The copy keeps the source's start, animation, frame count, duration and colour, but not its
     * transforms. It records the current frame index as firstTransformIndex with firstTransformed
     * false, so the first time updateSticker shows it, that slot's matrix is spread over every
     * frame. The progress dialog stays up for a fixed 1000 ms.
     */
    private void duplicateSticker() {
        long duration = player.getCurrentPosition();
        int index = getAnimationIndex(duration, selectedSticker.getStickerProperties().getStartDuration());
        StickerProperties stickerProperties = new StickerProperties();
        stickerProperties.setStartDuration(selectedSticker.getStickerProperties().getStartDuration());
        stickerProperties.setAnimName(selectedSticker.getStickerProperties().getAnimName());
        stickerProperties.setTotalFrames(selectedSticker.getStickerProperties().getTotalFrames());
        stickerProperties.setTotalDuration(selectedSticker.getStickerProperties().getTotalDuration());
        stickerProperties.setOverlayColor(selectedSticker.getStickerProperties().getOverlayColor());
        stickerProperties.setFirstTransformIndex(index);
        stickerProperties.setFirstTransformed(false);

        Sticker sticker = new DrawableSticker(selectedSticker.getDrawable());
        sticker.setStickerProperties(stickerProperties);
        stickerView.addSticker(sticker);
        createNewStickerMatrixList(sticker);
        progressDialog.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        }, 1000);
        stickerView.refresh();

        saveStickers();

    }

    /**
     * Reads the file as text, ending each line with a newline; on an IOException it returns
     * whatever was read, possibly nothing, and the JSON parse in addSticker then fails.
     */
    private String getStickerMetaData(File classFileInputStream) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(classFileInputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append('\n');
            }
            reader.close();
        } catch (IOException e) {
        }
        return stringBuilder.toString();
    }

    /**
     * The catalog JSON comes from ServerData, and unpackData turns its animations array into the
     * picker's adapter.
     */
    private void getAnimationData() {
        String json = ServerData.getAnimationsData(this);
        unpackData(json);
    }

    /**
     * Reads the animation's metadata.txt: anim_duration in seconds as a string, so "2.5" becomes
     * 2500 ms; anim_frames; and a colour string. The sticker starts at the current playback
     * position. Any parse or read error is only logged.
     */
    private void addSticker(String animName) {
        logText("addSticker : " + animName);
        String metadata;
        JSONObject jsonData;
        int totalFrames;
        try {
            File metadataFile = new File(getCacheDir(), animName + "/" + "metadata.txt");
            metadata = getStickerMetaData(metadataFile);
            logText("Metadata : " + metadata);
            jsonData = new JSONObject(metadata);
            long duration = (long) (Float.valueOf(jsonData.getString("anim_duration")) * 1000); // second to millisecond
            totalFrames = Integer.parseInt(jsonData.getString("anim_frames"));
            int overlayColor = Color.parseColor(jsonData.getString("color"));
            long startDuration = player.getCurrentPosition();
            File anim0 = new File(getCacheDir(), animName + "/anim_00005.png");
            // The sticker is created only after its preview frame has loaded; its path and matrix
            // lists are then built from the new sticker's current matrix, and the project is
            // saved.
            Picasso.get().load(anim0).into(tempImageView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    Drawable drawable = tempImageView.getDrawable();
                    StickerProperties stickerProperties = new StickerProperties();
                    stickerProperties.setStartDuration(startDuration);
                    stickerProperties.setAnimName(animName);
                    stickerProperties.setTotalFrames(totalFrames);
                    stickerProperties.setTotalDuration(duration);
                    stickerProperties.setOverlayColor(overlayColor);
                    Sticker sticker = new DrawableSticker(drawable);
                    sticker.setStickerProperties(stickerProperties);
                    stickerView.addSticker(sticker);
                    createNewStickerMatrixList(sticker);
                    saveStickers();
                    progressDialog.dismiss();
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one matrix and one image path for each video frame the animation spans, mapping video
     * frames onto animation frames by stepSize. For example, 2000 ms at 30 fps with 48 animation
     * frames gives 60 video frames and a step of 0.8, so slot 10 shows animation frame 8. Each
     * slot holds its own copy of the current matrix.
     */
    private void createNewStickerMatrixList(Sticker sticker) {
        matrixList = new ArrayList<>();
        pathList = new ArrayList<>();
        int frames = (int) Math.round((sticker.getStickerProperties().getTotalDuration() * 1.f / 1000) * frameRate);
        float stepSize = sticker.getStickerProperties().getTotalFrames() * 1.f / frames;
        int i = 0;
        while (frames != 0) {
            matrixList.add(new Matrix(sticker.getMatrix()));
            frames--;
            int frameIndex = (int) Math.round(i * stepSize);
            pathList.add(getStickerPath(frameIndex, sticker));
            i++;
        }
        sticker.getStickerProperties().setMatrixList(matrixList);
        sticker.getStickerProperties().setAnimPathList(pathList);
    }

    /**
     * Counts video frames since the start and truncates toward zero: starting at 1000 ms, position
     * 1500 ms at 30 fps gives 15, and positions just before the start also give 0.
     */
    private int getAnimationIndex(long duration, long startDuration) {
        int index = (int) ((duration - startDuration) * frameRate * 1.f / 1000);
        return index;
    }

    /**
     * Expects an object with an animations array; on a parse error no adapter is set and the
     * picker stays empty.
     */
    private void unpackData(String s) {
        try {

            JSONObject jsonObject = new JSONObject(s);
            JSONArray j = jsonObject.getJSONArray("animations");
            stickersAdapter = new StickersAdapter(this, j);
            stickersRecycler.setAdapter(stickersAdapter);

        } catch (
                JSONException e)

        {
            e.printStackTrace();
        }

    }

    /**
     * Back first collapses an expanded panel and asks to leave only when the panel is already
     * collapsed.
     */
    @Override
    public void backPressed() {
        if (expanded) collapseStickersLayout();
        else showBackConfirmation();
    }

    private void showBackConfirmation() {
        final AlertDialog.Builder exitConfirmationDialog = new AlertDialog.Builder(this);
        exitConfirmationDialog.setMessage(getString(R.string.exit_warning_video));
        exitConfirmationDialog.setIcon(android.R.drawable.ic_dialog_alert);
        exitConfirmationDialog.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                });
        exitConfirmationDialog.setNegativeButton(getString(R.string.no), null).show();
    }

    /**
     * Builds the per-sticker dialog only once; later calls reuse the same dialog and views. Every
     * action works on selectedSticker and then dismisses the dialog, and each dismissal refreshes
     * the sticker view. The dialog is 400 dp wide, centred, with a y offset of 72 dp.
     */
    private void setUpSettingsDialog() {
        if (settingsDialogInitialized) return;
        settingsDialogInitialized = true;
        View view = LayoutInflater.from(VideoStickersActivity.this).inflate(R.layout.dialog_sticker_settings, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(view);

        pasteNextButton = view.findViewById(R.id.setting_paste_next);
        pastePreviousButton = view.findViewById(R.id.setting_paste_previous);
        colorButton = view.findViewById(R.id.setting_color);
        durationInput = view.findViewById(R.id.setting_duration);
        removeButton = view.findViewById(R.id.setting_remove);
        pasteAllButton = view.findViewById(R.id.setting_paste_all);
        pasteColorButton = view.findViewById(R.id.setting_paste_color);
        copyColorButton = view.findViewById(R.id.setting_copy_color);
        duplicateButton = view.findViewById(R.id.setting_duplicate);
        saveDurationButton = view.findViewById(R.id.btn_save_duration);
        sendToBackButton = view.findViewById(R.id.setting_send_back);
        bringToFrontButton = view.findViewById(R.id.setting_bring_front);


        saveDurationButton.setOnClickListener(v -> {
            settingsDialog.dismiss();
        });
        sendToBackButton.setOnClickListener(v -> {
            sendAnimationToBack();
            settingsDialog.dismiss();
        });
        bringToFrontButton.setOnClickListener(v -> {
            bringAnimationToFront();
            settingsDialog.dismiss();
        });
        pasteNextButton.setOnClickListener(v -> {
            pastePropertiesToNextFrames();
            settingsDialog.dismiss();
        });
        pastePreviousButton.setOnClickListener(v -> {
            pastePropertiesToPreviousFrames();
            settingsDialog.dismiss();
        });
        pasteAllButton.setOnClickListener(v -> {
            pastePropertiesToAllFrames();
            settingsDialog.dismiss();
        });
        removeButton.setOnClickListener(v -> {
            removeAnimation();
            settingsDialog.dismiss();
        });
        colorButton.setOnClickListener(v -> {
            openColorSettings();
            settingsDialog.dismiss();
        });
        copyColorButton.setOnClickListener(v -> {
            copyOverlayColor();
            settingsDialog.dismiss();
        });
        pasteColorButton.setOnClickListener(v -> {
            pasteOverlayColor();
            settingsDialog.dismiss();
        });
        duplicateButton.setOnClickListener(v -> {
            duplicateSticker();
            settingsDialog.dismiss();
        });
        settingsDialog = alertDialogBuilder.create();
        settingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        settingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    stickerView.refresh();
                                                }
                                            }
        );

        WindowManager.LayoutParams wmlp = settingsDialog.getWindow().getAttributes();
        wmlp.y = Utils.dpToPx(72);

        settingsDialog.getWindow().setAttributes(wmlp);
        settingsDialog.getWindow().setLayout(Utils.dpToPx(400), LinearLayout.LayoutParams.WRAP_CONTENT);
        settingsDialog.getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * Builds the project dialog only once, with export and reset actions that each dismiss it;
     * dismissal refreshes the sticker view.
     */
    private void setUpProjectSettingsDialog() {
        if (projectDialogInitialized) return;
        projectDialogInitialized = true;
        View view = LayoutInflater.from(VideoStickersActivity.this).inflate(R.layout.dialog_sticker_project_settings, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(view);
        exportOptionButton = view.findViewById(R.id.setting_export);
        resetProjectButton = view.findViewById(R.id.setting_reset);

        exportOptionButton.setOnClickListener(v -> {
            showExportOptions();
            projectSettingsDialog.dismiss();
        });
        resetProjectButton.setOnClickListener(v -> {
            resetProject();
            projectSettingsDialog.dismiss();
        });

        projectSettingsDialog = alertDialogBuilder.create();
        projectSettingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        projectSettingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                       @Override
                                                       public void onDismiss(DialogInterface dialog) {
                                                           stickerView.refresh();
                                                       }
                                                   }
        );

        WindowManager.LayoutParams wmlp = projectSettingsDialog.getWindow().getAttributes();
        projectSettingsDialog.getWindow().setAttributes(wmlp);
        projectSettingsDialog.getWindow().setLayout(Utils.dpToPx(400), LinearLayout.LayoutParams.WRAP_CONTENT);
        projectSettingsDialog.getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * selectedSticker must be set before the dialog shows, since every action reads it. Paste is
     * hidden while nothing is copied, and copy is hidden when the sticker's overlay colour is 0.
     */
    public void openStickerSettings(Sticker sticker) {
        selectedSticker = sticker;
        setUpSettingsDialog();

        if (copiedOverlayColor == -1) pasteColorButton.setVisibility(View.GONE);
        else pasteColorButton.setVisibility(View.VISIBLE);
        if (sticker.getStickerProperties().getOverlayColor() == 0)
            copyColorButton.setVisibility(View.GONE);
        else copyColorButton.setVisibility(View.VISIBLE);

        settingsDialog.show();
    }

    /**
     * Playback is paused first so the project isn't playing behind the dialog or into an export.
     */
    public void openProjectSettings() {
        pauseVideo();
        setUpProjectSettingsDialog();
        projectSettingsDialog.show();
    }

    private void openColorSettings() {
        // Opens the picker at the sticker's current colour with an alpha slider; the choice comes
        // back through onColorSelected.
        ColorPickerDialog.newBuilder().setColor(selectedSticker.getStickerProperties().getOverlayColor()).setDialogType(0).setShowAlphaSlider(true).show(VideoStickersActivity.this);
    }

    /**
     * After confirmation all stickers are removed, and the empty list is saved over the project's
     * sticker data.
     */
    private void resetProject() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getString(R.string.project_reset_warning));
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        stickerView.removeAllStickers();
                        saveStickers();
                        showToast(getString(R.string.project_reset));
                    }
                });
        alertDialog.setNegativeButton(getString(R.string.no), null).show();
    }

    /**
     * Sizes the overlay from the video's aspect ratio at the container's width; for example, a
     * 1080 px container and a 1920×1080 video give 607 px. It needs a non-zero formatWidth, which
     * the READY handler sets just before calling it.
     */
    private void setWatermark() {
        View videoLayout = findViewById(R.id.videoLayout);
        int containerWidth = videoLayout.getWidth();
        int containerHeight = containerWidth * formatHeight / formatWidth;

        logText("W : " + containerWidth);
        logText("H : " + containerHeight);
        logText("exoPlayerView W : " + playerView.getWidth());
        logText("exoPlayerView H : " + playerView.getHeight());

        watermarkBitmap = getWaterMark(containerWidth, containerHeight);
        watermarkView.setImageBitmap(watermarkBitmap);
    }

    private void showExportView() {
        exportViewLayout.setVisibility(View.VISIBLE);
    }

    private void showToast(String message) {
        runOnUiThread(() -> Toast.makeText(this, "" + message, Toast.LENGTH_LONG).show());
    }

    /**
     * The body is empty, so none of the logText calls produce output.
     */
    public void logText(String str) {
    }

    /**
     * The watermark width is 25% of the given width and its height follows a 320:180 ratio; for
     * example, 1080 gives 270×151. It is scaled only when both sizes are positive and is null if
     * the asset can't be opened.
     */
    private Bitmap getWaterMark(int containerWidth, int containerHeight) {
        AssetManager assetManager;
        InputStream inputStream;
        try {
            assetManager = this.getAssets();
            int desiredWidth = 25 * containerWidth / 100;
            int desiredHeight = desiredWidth * 180 / 320;
            inputStream = assetManager.open("watermark/wm_29.png");
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (desiredHeight > 0 && desiredWidth > 0)
                bitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true);
            return bitmap;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Called from onResume so the logo follows the purchase state after returning from another
     * screen.
     */
    private void setLayout() {
        navLogo.setImageResource(PhUtils.hasActivePurchase() ? R.drawable.ic_nav_logo_scribbl_pro : R.drawable.ic_nav_logo_scribbl);
    }

    /**
     * Opens the saved video once and then clears the URI so a later call does nothing.
     */
    private void openVideo() {
        logText("Trying to open video");
        if (savedVideoUri != null) {
            logText("Opening video");
            PhUtils.ignoreNextAppStart();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(savedVideoUri);
            intent.setDataAndType(savedVideoUri, "video/mp4");
            startActivity(intent);
            savedVideoUri = null;
        }
    }

    /**
     * Export does nothing without stickers. It pauses playback, fixes the view-to-video scale and
     * frame count, prepares the export folder with a .nomedia marker and the blank and watermark
     * images, then starts the per-frame chain with the first LongOperation.
     */
    private void exportVideo() {
        snapshotStickers = new ArrayList<>(stickerView.getStickers());
        if (snapshotStickers.size() <= 0) {
            return;
        }
        pauseVideo();
        scaleFactor = stickerView.getWidth() * 1f / videoWidth;
        // Example: 12500 ms at 30 fps gives 12500 × 30 / 1000 = 375 frames.
        totalFrames = (int) (durationMs * frameRate / 1000);
        logText("----------------------------------------");
        logText("Total Frames : " + totalFrames);

        exportFolder = videoProjectManager.createExportFolder(projectID);
        exportFolder.mkdirs();
        try {
            new File(exportFolder.getAbsolutePath() + "/.nomedia").createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (exportFolder == null) {
            showToast(getString(R.string.cannot_export));
            finish();
            return;
        }
        setUpBitmaps();
        exporting = true;
        showExportView();
        new LongOperation().execute("");
    }

    /**
     * Returns a copy scaled by 1 / scaleFactor, so the stored matrix is left alone; for example, a
     * 540 px view over a 1080 px video gives a factor of 0.5, and transforms are doubled.
     */
    public Matrix getResizedMatrix(Matrix stickerMatrix) {
        Matrix cloneStickerMatrix = new Matrix(stickerMatrix);
        cloneStickerMatrix.postScale(1 / scaleFactor, 1 / scaleFactor);
        return cloneStickerMatrix;
    }

    /**
     * The checkbox can be cleared only with an active purchase; otherwise it is set back to
     * checked and the offering is shown. Closing the dialog shows or hides the on-screen watermark
     * to match, and OK starts exportVideo.
     */
    private void showExportOptions() {
        // custom dialog
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_video_export);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button dialogButton = (Button) dialog.findViewById(R.id.btn_export_ok);
        Spinner qualitySpinner = dialog.findViewById(R.id.spinner_quality);
        watermarkCheckBox = dialog.findViewById(R.id.watermark_checkbox);

        watermarkCheckBox.setChecked(watermarkEnabled);
        watermarkCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (PhUtils.hasActivePurchase()) watermarkEnabled = isChecked;
            else {
                watermarkEnabled = true;
                watermarkCheckBox.setChecked(true);
                if (!isChecked)
                    PhUtils.showPremiumOffering(VideoStickersActivity.this, "watermark_checkbox");
            }
        });

        List<String> spinnerArray = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.video_quality_array)));
        ArrayAdapter<String> adapterSpinner = new ArrayAdapter<>(
                this, R.layout.item_spinner_text, spinnerArray);
        qualitySpinner.setAdapter(adapterSpinner);
        qualitySpinner.setSelection(0);
        // if button is clicked, close the custom dialog and start the export
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                exportVideo();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (watermarkEnabled) watermarkView.setVisibility(View.VISIBLE);
                else watermarkView.setVisibility(View.GONE);
            }
        });

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Creates the output folder if it is missing and only logs a failure.
     */
    void ensureSaveFolder() {
        try {
            File saveFolder = new File(videoProjectManager.save_folder);
            if (!saveFolder.exists()) saveFolder.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The frame pattern img%04d.png matches saveImage's names starting at img0001. With the
     * watermark, FFmpeg overlays the sticker frames on the video at the origin, puts the watermark
     * at the bottom right, and maps that result plus any audio track (0:a? is optional). Without
     * it, the frames are centred and streams are chosen by default. Both encode mpeg4 at qscale 1.
     */
    private void saveFfmpeg() {
        ensureSaveFolder();
        outputDurationSeconds = totalFrames / 30;
        outputFileName = "Scribbl_Video_" + getUniqueID();
        outputPath = videoProjectManager.save_folder + outputFileName + ".mp4";
        String[] cmd;
        String inputFramePath = exportFolder.getPath() + "/img%04d.png";
        if (watermarkEnabled) {
            String watermarkFramePath = exportFolder.getPath() + "/img_wm.png";
            cmd = new String[]{"-i", inputVideoPath, "-framerate", String.valueOf(frameRate), "-i", inputFramePath, "-i", watermarkFramePath, "-filter_complex", "[0][1]overlay[v1];[v1][2]overlay=x=(main_w-overlay_w):y=(main_h-overlay_h)[v2]", "-map", "[v2]", "-map", "0:a?", "-c:v", "mpeg4", "-qscale:v", "1", outputPath};
        } else {
            cmd = new String[]{"-i", inputVideoPath, "-framerate", String.valueOf(frameRate), "-i", inputFramePath, "-filter_complex", "[0:v][1:v]overlay=(W-w)/2:(H-h)/2", "-c:v", "mpeg4", "-qscale:v", "1", outputPath};
        }
        executeCmd(cmd);
    }

    /**
     * Marks the export as running and shows its view; progress comes back through the broadcast
     * observed in onCreate, whose 999 value moves on to the gallery copy.
     */
    private void executeCmd(String[] cmd) {
        exporting = true;
        showExportView();
        ffmpegTask = new FFMPEGTask(this);
        ffmpegTask.executeTask(cmd, totalFrames);
    }

    /**
     * Copies the rendered file into the shared video collection. From Android Q on it inserts with
     * a relative DCIM path and clears IS_PENDING after the copy; on older versions it inserts with
     * an explicit DATA file path. The copy uses an 8 KB buffer, and a failure clears savedVideoUri
     * and returns null, which onPostExecute shows as an export error.
     */
    private class SaveToGallery extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(final String... params) {
            if (outputPath == null) return "";
            ContentValues values = new ContentValues();
            ContentResolver contentResolver = getContentResolver();
            savedVideoFile = new File(outputPath);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Scribbl");
                values.put(MediaStore.MediaColumns.TITLE, outputFileName);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, outputFileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                savedVideoUri = contentResolver.insert(collection, values);
            } else {
                String folderName = "Scribbl";
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DCIM + "/" + folderName;
                File folder = new File(path);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                File destFile = new File(path, outputFileName + ".mp4");
                values.put(MediaStore.Video.Media.TITLE, outputFileName);
                values.put(MediaStore.Video.Media.DISPLAY_NAME, outputFileName);
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Video.Media.DATA, destFile.getAbsolutePath());
                values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                savedVideoUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }

            // Set the date of creation
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Video.Media.IS_PENDING, 1);
            }
            boolean copied = false;
            try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(savedVideoUri, "w");
                 FileOutputStream outputStream = new FileOutputStream(pfd.getFileDescriptor());
                 FileInputStream inputStream = new FileInputStream(new File(savedVideoFile.getAbsolutePath()))) {
                byte[] buf = new byte[8192];
                while (true) {
                    int c = inputStream.read(buf);
                    if (c <= 0) break;
                    outputStream.write(buf, 0, c);
                }
                copied = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!copied) {
                savedVideoUri = null;
                return null;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear();
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                getContentResolver().update(savedVideoUri, values, null, null);
            }
            return "";
        }

        /**
         * Resets the export state whatever the result. On success it deletes the frame folder and
         * the intermediate file, hides the progress view, and opens the saved video from the
         * happy-moment callback.
         */
        @Override
        protected void onPostExecute(final String result) {
            exportFrameIndex = 0;
            exporting = false;
            if (result == null) {
                hideExportView();
                showToast(getString(R.string.cannot_export));
                return;
            }
            deleteExportImagesAndVideo();
            hideExportView();

            PremiumHelper.getInstance().onHappyMoment(VideoStickersActivity.this, 0, 800, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    openVideo();
                    return null;
                }
            });
            showToast(getString(R.string.saved));
        }
    }

    /**
     * The intermediate output is deleted because the gallery copy already holds the video.
     */
    private void deleteExportImagesAndVideo() {
        if (exportFolder != null) {
            File file = new File(exportFolder.getPath());
            if (file.exists()) {
                FileUtils.deleteDirectory(file);
            }
        }
        if (savedVideoFile.exists()) savedVideoFile.delete();
    }

    private void finishOperation() {
        new SaveToGallery().execute();
    }

    private void hideExportView() {
        try {
            exportViewLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * sendToLayer moves the sticker to the last position in the list, and sendAnimationToBack
     * moves it to position 0; saveStickers keeps that order.
     */
    private void bringAnimationToFront() {
        stickerView.sendToLayer(stickerView.stickers.indexOf(selectedSticker), stickerView.stickers.size() - 1);
        saveStickers();
    }

    private void sendAnimationToBack() {
        stickerView.sendToLayer(stickerView.stickers.indexOf(selectedSticker), 0);
        saveStickers();
    }

    /**
     * Writes two helper images into the export folder: a blank frame scaled to the video size,
     * which saveImage copies for frames with no visible sticker, and a watermark sized for the
     * video, used by FFmpeg's second overlay.
     */
    private void setUpBitmaps() {
        try {
            AssetManager assetManager = getAssets();
            InputStream inputStream = assetManager.open("blank.png");
            Bitmap bitmapImg = BitmapFactory.decodeStream(inputStream);
            Bitmap scaledBitmap = createScaledBitmap(bitmapImg, videoWidth, videoHeight);
            File path = new File(exportFolder.getPath());
            File image = new File(path, "img_blank.png");
            OutputStream fOut = new FileOutputStream(image);
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            scaledBitmap.setHasAlpha(true);
            fOut.flush();
            fOut.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            Bitmap bitmapImg = getWaterMark(videoWidth, videoHeight);
            File path = new File(exportFolder.getPath());
            File image = new File(path, "img_wm.png");
            OutputStream fOut = new FileOutputStream(image);
            bitmapImg.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            bitmapImg.setHasAlpha(true);
            fOut.flush();
            fOut.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The nested posts delay the read until both views have been laid out; frameHeight is the
     * expanded panel's height and the upper limit for drags.
     */
    private void calculateFrameHeight() {
        frameContainer.post(() -> {
            bannerWrapper.post(() -> frameHeight = frameContainer.getHeight());
        });
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops when the screen leaves the foreground; onStop does the same.
        player.setPlayWhenReady(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        calculateFrameHeight();
        setLayout();
    }

    @Override
    protected void onStop() {
        super.onStop();
        player.setPlayWhenReady(false);
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered, the FFmpeg task shut down and the player released. Setting
        // player to null also stops the 10 ms polling loop.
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

        compositeDisposable.dispose();

        super.onDestroy();
    }

    private String getStickerPath(int index, Sticker sticker) {
        // The index is zero-padded to two digits after a fixed prefix: 7 gives anim_00007.png,
        // while 123 gives anim_000123.png because %02d is only a minimum width.
        return getCacheDir() + "/" + sticker.getStickerProperties().getAnimName() + "/anim_000" + String.format(Locale.ENGLISH, "%02d", index) + ".png";
    }

    /**
     * Serialises each sticker's properties with Gson in the view's current list order;
     * loadStickers restores that same order, so layering survives a reload.
     */
    void saveStickers() {
        Gson gson = new Gson();
        List<Sticker> stickers = stickerView.getStickers();
        List<StickerProperties> list = new ArrayList<>();
        for (int i = 0; i < stickers.size(); i++) list.add(stickers.get(i).getStickerProperties());
        String animationProperties = gson.toJson(list);
        videoProjectManager.saveStickersData(animationProperties, projectID);
        logText("Project Saved : " + animationProperties);
    }

    /**
     * A null or empty saved list just closes the progress dialog; otherwise the restore checks for
     * missing animations before any sticker is rebuilt.
     */
    void loadStickers() {
        Gson gson = new Gson();
        String stickersData = videoProjectManager.getStickersData(projectID);
        stickers = new ArrayList<>();
        if (stickersData != null) {
            stickerIndex = 0;
            logText("Saved stickersList : " + stickersData);
            stickerPropertiesList = gson.fromJson(stickersData, new TypeToken<List<StickerProperties>>() {
            }.getType());
            if (stickerPropertiesList.size() > 0) checkProjectAnimations();
            else {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                logText("stickersList is null");
            }
        } else {
            if (progressDialog.isShowing()) progressDialog.dismiss();
            logText("stickersList is null");
        }
    }

    /**
     * Renders one export frame. It finds the stickers visible at that frame's time, records each
     * one's image path, video-space matrix and colour in stickerSettingsList, then draws the
     * export view into a fresh video-sized bitmap on the UI thread; a frame with no visible
     * sticker leaves exportBitmap null.
     */
    private class LongOperation extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(final String... params) {
            if (stickerExportView == null) {
                stickerExportView = new StickerExportView(VideoStickersActivity.this, null);
            }

            stickerSettingsList = new ArrayList<>();

            // For example, frame 45 at 30 fps is 1500 ms, which is checked against each sticker's
            // start and end.
            long exportTime = frameToTime(exportFrameIndex); // Current Frame

            for (int i = 0; i < snapshotStickers.size(); i++) {
                Sticker sticker = snapshotStickers.get(i);
                if (exportTime >= sticker.getStickerProperties().getStartDuration() && exportTime <= sticker.getStickerProperties().getEndDuration()) {
                    int index = getAnimationIndex(exportTime, sticker.getStickerProperties().getStartDuration());
                    StickerSettings stickerSettings = new StickerSettings();
                    int listSize = sticker.getStickerProperties().getAnimPathList().size();
                    // The index is clamped to the last path, and the same index then selects the
                    // matrix.
                    if (index >= listSize) index = listSize - 1;
                    stickerSettings.setPath(sticker.getStickerProperties().getAnimPathList().get(index));
                    stickerSettings.setMatrix(getResizedMatrix(sticker.getStickerProperties().getMatrixList().get(index)));
                    stickerSettings.setOverlayColor(sticker.getStickerProperties().getOverlayColor());
                    stickerSettingsList.add(stickerSettings);
                }
            }
            if (stickerSettingsList.size() > 0) {
                VideoStickersActivity.this.runOnUiThread(() -> {
                    stickerExportView.onSizeChanged(videoWidth, videoHeight, videoWidth, videoHeight);
                    stickerExportView.invalidate();
                    if (exportBitmap != null) {
                        exportBitmap.recycle();
                        exportBitmap = null;
                    }
                    exportBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(exportBitmap);
                    stickerExportView.draw(canvas);
                });
            } else {
                exportBitmap = null;
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String result) {
            saveImage();
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    private void saveImage() {
        // Reports progress for the frame finished last; for example, exportFrameIndex 101 out of
        // 375 frames gives 100 × 100 / 375 = 26%.
        int progress = totalFrames > 0 ? (exportFrameIndex - 1) * 100 / totalFrames : 0;
        if (progress > 0) {
            exportProgressText.setText(getString(R.string.preparing) + "   " + progress + getString(R.string.percent_done));
            exportProgressBar.setProgress(progress);
            logText(getString(R.string.preparing) + "   " + progress + getString(R.string.percent_done));
        }

        // The file work runs on a new thread. Frame index 0 is written as img0001.png to match
        // FFmpeg's pattern, and a null bitmap copies the blank image instead. The index then
        // advances, and either the next frame is rendered or FFmpeg starts once totalFrames is
        // reached.
        new Thread(() -> {
            String fileName = String.format(Locale.ENGLISH, "%04d", exportFrameIndex + 1);
            String path = exportFolder.getPath();
            if (exportBitmap != null) {
                try {
                    File image = new File(path, "img" + fileName + ".png");
                    OutputStream fOut = new FileOutputStream(image);
                    exportBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    exportBitmap.setHasAlpha(true);
                    fOut.flush();
                    fOut.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                FileUtils.copyFile(new File(path, "img_blank.png"), new File(path, "img" + fileName + ".png"));
            }

            exportFrameIndex++;
            if (exportFrameIndex < totalFrames) new LongOperation().execute("");
            else saveFfmpeg();
        }).start();
    }
}
