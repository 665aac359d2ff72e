/*
 * Lets the user place animated PNG-sequence stickers over a project's preview video, time them
 * against playback, and export the result as a new video saved to the shared media store.
 * ExoPlayer plays the preview while a 10 ms polling loop shows each sticker only inside its time
 * window and swaps in the frame image and matrix for the current playback frame. Each sticker's
 * StickerProperties carries one matrix and one image path per playback frame; every edit is
 * written back through VideoProjectManager as JSON and restored on the next launch. Export runs
 * one frame at a time: LongOperation draws the frame, saveFrameImage writes a numbered PNG and
 * starts the next frame, and after the last frame an FFmpeg command is queued. Progress broadcasts
 * then drive the export view, and the completion signal copies the encoded file into the gallery.
 */
package com.welledor.ig.zippedAnimClasses;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welledor.ig.FFMPEGService;
import com.welledor.ig.R;
import com.welledor.ig.StickerProperties;
import com.welledor.ig.StickerSettings;
import com.welledor.ig.Utils;
import com.welledor.ig.VideoProjectManager;
import com.welledor.ig.adapters.StickersAdapter;
import com.welledor.ig.helpers.AdHelper;
import com.welledor.ig.helpers.VideoURIHelper;
import com.welledor.ig.utils.PremiumHelperUtils;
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
import com.telriro.ads.BannerContainer;
import com.telriro.ads.BannerContainerConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the editor screen, the activity receives color-picker results through
 * ColorPickerDialogListener, messages through Handler.Callback, and supplies its banner layout
 * through BannerContainer.
 */
public class VideoStickersActivityy extends AppCompatActivity implements ColorPickerDialogListener,
        Handler.Callback, BannerContainer {

    public String projectID;
    public String projectPath;
    private VideoProjectManager videoProjectManager;
    public boolean expanded;
    boolean isDownloadingAnims;
    /**
     * Starts at -1 and is taken from the video format the first time the player reports READY. All
     * frame and millisecond conversions divide or multiply by it, so they are only meaningful
     * after that point.
     */
    float frameRate;
    String videoFileName, outputPath;
    boolean exportInProgress;
    String logTag = "VideoStickersActivity";
    LinearLayout resetButtonLayout, exportButtonLayout;
    String pendingStickerName;
    /**
     * Animation names with the file count expected for each, collected for saved stickers whose
     * cache directory is absent.
     */
    List<Pair<String, Integer>> missingAnims;
    List<Sticker> stickerList, exportStickers;
    List<StickerProperties> savedStickerProperties;
    /**
     * Position in savedStickerProperties of the saved sticker currently being restored, advanced
     * one step per Picasso callback.
     */
    int stickerIndex;
    /**
     * Adapter position to scroll to when a sticker picked in the expanded grid collapses the
     * panel; -1 means keep the current scroll position.
     */
    int pendingStickerIndex;
    /**
     * Ratio of on-screen sticker view width to real video width, fixed at the start of export and
     * used to map screen matrices onto full-size frames.
     */
    float widthScale;
    int videoWidth, videoHeight;
    String projectVideoPath;
    /**
     * totalFrames here is the export frame count, not a sticker's animation length;
     * requiredFileCount is the minimum number of cached files that makes an animation usable.
     */
    int totalFrames, requiredFileCount;
    boolean watermarkEnabled;
    AlertDialog settingsDialog, projectSettingsDialog;
    Sticker selectedSticker;
    ImageView expandButton, watermarkView, navLogo;
    RecyclerView stickersRecyclerView;
    LinearLayout sendBackButton, pasteNextButton, pasteAllButton;
    LinearLayout bringFrontButton, pastePreviousButton, removeButton;
    LinearLayout colorButton, duplicateButton, copyColorButton, pasteColorButton;
    LinearLayout recyclerLayout, expandIconLayout;
    FrameLayout.LayoutParams stickerLayoutParams;
    public List<StickerSettings> stickerSettingsList;
    Bitmap exportBitmap;
    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager mLinearLayoutManager;
    private StickersAdapter stickersAdapter;
    ImageView tempImageView;
    private GestureDetector gestureDetector;
    FrameLayout mainFrame;
    public boolean muted;
    SimpleExoPlayer exoPlayer;
    ImageView audioButton, nextButton, previousButton, playButton, optionsButton;
    PlayerView playerView;
    StickerView stickerView;
    SeekBar videoSeekBar;
    LinearLayout exportView;
    TextView exportProgressText;
    ProgressBar exportProgressBar, videoLoadingBar;
    File exportFolder, exportedFile;
    TextView totalTimeText, currentTimeText;
    CheckBox watermarkCheckBox;
    boolean isTouchPressed;
    Runnable progressRunnable;
    Button saveDurationButton;
    Uri savedVideoUri;
    FFMPEGProgressReceiver progressReceiver;
    StickerExportView stickerExportView;
    int maxStickerHeight;
    int touchStartY;
    long videoDurationMs;
    ProgressDialog progressDialog;
    /**
     * -1 marks "no color copied yet"; the paste-color action and its button both check for it.
     */
    int copiedOverlayColor;
    Bitmap watermarkBitmap;
    int videoFormatWidth, videoFormatHeight;
    boolean settingsDialogInitialized;
    boolean projectDialogInitialized;
    /**
     * Zero-based index of the export frame being rendered; it also decides the four-digit number
     * in each frame file name.
     */
    int exportFrameIndex;
    float savedVolumeLevel;
    /**
     * Scratch list reassigned by several methods before building or replacing a sticker's
     * per-frame matrix list.
     */
    List<Matrix> matrixList;
    List<String> animPathList;

    /**
     * Seeds the sentinels the rest of the class checks: frameRate -1 and zero video size and
     * duration until the player is ready, and watermarking on by default.
     */
    public VideoStickersActivityy() {
        expanded = false;
        muted = false;
        isDownloadingAnims = false;
        frameRate = -1;
        videoDurationMs = 0;
        videoFormatWidth = 0;
        videoFormatHeight = 0;
        pendingStickerIndex = -1;
        settingsDialogInitialized = false;
        copiedOverlayColor = -1;
        projectDialogInitialized = false;
        watermarkEnabled = true;
        exportFrameIndex = 0;
        isTouchPressed = false;
    }

    /**
     * Entry point for adding an animation, from a sticker pick or, with isForProject true, for
     * restoring a saved project. Premium gating, panel collapse, the progress dialog and pausing
     * all apply only to user picks, so background restores run silently.
     */
    public void getSticker(String stickerName, int stickerIndex, int requiredFileCount, boolean requiresPremium, boolean isForProject) {

        if (requiresPremium && !PremiumHelperUtils.hasActivePurchase() && !isForProject) {
            PremiumHelperUtils.showPremiumOffering(VideoStickersActivityy.this, "get_sticker");
            return;
        }

        pendingStickerName = stickerName;
        // The cache must hold one file more than the count passed in. For example a pick with 30
        // needs 31 entries, and checkProjectAnimations passes totalFrames + 1, so a saved 30-frame
        // sticker needs 32.
        this.requiredFileCount = requiredFileCount + 1;

        // Remember the tapped position before collapsing, because collapseStickersLayout consumes
        // pendingStickerIndex to keep that item in view.
        if (expanded && !isForProject) {
            pendingStickerIndex = stickerIndex;
            collapseStickersLayout();
        }

        if (!isForProject) {
            progressDialog.show();

            if (exoPlayer.getPlayWhenReady()) {
                pauseVideo();
            }
        }

        // A directory that already lists enough entries counts as fully cached, so the sticker is
        // added straight away without going past this check.
        File dir = new File(getCacheDir(), stickerName);
        String[] dirFiles = dir.list();
        if (dir.exists() && dirFiles != null && dirFiles.length >= this.requiredFileCount) {
            Log.e(logTag, "file already exists");
            addSticker(stickerName);
        } else {
            dir.mkdir();

            String url = "https://app.example/anims/" + stickerName + "/";
            // Sizes a fixed pool at twice the processor count for both core and maximum threads,
            // with an unbounded queue and a 60-second keep-alive.
            int corePoolSize = Runtime.getRuntime().availableProcessors() * 2;
            int maximumPoolSize = corePoolSize;

            ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
                    corePoolSize,
                    maximumPoolSize,
                    60,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>()
            );

        }
    }

    /**
     * Runs when a Handler message reaches this activity as its callback; the progress dialog is
     * dismissed first in both branches.
     */
    @Override
    public boolean handleMessage(Message message) {
        progressDialog.dismiss();

        // missing project animations continue loading the saved stickers, otherwise the picked sticker is added
        if (isDownloadingAnims) {
            isDownloadingAnims = false;
            addNextStickerToList();
        } else {
            addSticker(pendingStickerName);
        }
        return true;
    }

    /**
     * The flag makes the next handleMessage resume restoring saved stickers instead of adding a
     * picked one; each missing animation goes through getSticker with isForProject true, so no
     * premium check or dialog applies.
     */
    private void downloadMissingAnims() {
        isDownloadingAnims = true;

        for (int i = 0; i < missingAnims.size(); i++) {
            getSticker(missingAnims.get(i).first, -1, missingAnims.get(i).second, false, true);
        }
    }

    /**
     * Builds a new sticker from the cached animation's metadata and its fifth frame image,
     * starting at the current playback position.
     */
    private void addSticker(String pendingStickerName) {
        logText("addSticker : " + pendingStickerName);

        try {
            String metaData = getStickerMetaData(new File(getCacheDir(), pendingStickerName + "/metadata.txt"));
            logText("Metadata : " + metaData);
            JSONObject metaObject = new JSONObject(metaData);

            // anim_duration is read as seconds in a string; for example "2.5" becomes 2500 ms. The
            // local totalFrames shadows the export field, so adding a sticker never changes the
            // export frame count.
            long totalDurationMs = (long) (Float.valueOf(metaObject.getString("anim_duration")) * 1000);
            int totalFrames = Integer.parseInt(metaObject.getString("anim_frames"));
            int overlayColor = Color.parseColor(metaObject.getString("color"));

            long startDuration = exoPlayer.getCurrentPosition();

            // The fifth frame is loaded as the sticker's initial drawable through tempImageView;
            // the sticker is only created once Picasso reports success.
            final File file = new File(getCacheDir(), pendingStickerName + "/anim_00005.png");

            Picasso.get()
                    .load(file)
                    .into(tempImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            Drawable d = tempImageView.getDrawable();
                            StickerProperties stickerProperties = new StickerProperties();
                            stickerProperties.setStartDuration(startDuration);
                            stickerProperties.setAnimName(pendingStickerName);
                            stickerProperties.setTotalFrames(totalFrames);
                            stickerProperties.setTotalDuration(totalDurationMs);
                            stickerProperties.setOverlayColor(overlayColor);
                            Sticker newSticker = new DrawableSticker(d);
                            newSticker.setStickerProperties(stickerProperties);

                            stickerView.addSticker(newSticker);
                            // The per-frame matrix and path lists must exist before saving,
                            // because updateSticker and export index into them for every frame.
                            createNewStickerMatrixList(newSticker);
                            saveStickersData();

                            progressDialog.dismiss();
                        }

                        @Override
                        public void onError(Exception e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                    });

        } catch (Exception ex) {
            // Any failure to read or parse the metadata, for example a missing metadata.txt, ends
            // here and only closes the dialog, so no sticker is added.
            ex.printStackTrace();
            progressDialog.dismiss();
        }
    }

    /**
     * Shrinks the stickers panel to its fixed 110 dp height with an animated bounds change and
     * switches the list to a horizontal row.
     */
    public void collapseStickersLayout() {
        logText("Collapsed");
        expanded = false;

        TransitionManager.beginDelayedTransition(recyclerLayout, new TransitionSet().addTransition(new ChangeBounds()));

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(110));
        stickerLayoutParams = layoutParams;

        layoutParams.gravity = Gravity.BOTTOM;
        recyclerLayout.setLayoutParams(layoutParams);

        // The grid's first visible item becomes the row's first item, so the user keeps their
        // place when switching layouts, unless a pending pick overrides it.
        int firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition();
        if (pendingStickerIndex != -1) {
            firstVisibleItemPosition = pendingStickerIndex;
            pendingStickerIndex = -1;
        }
        stickersRecyclerView.setLayoutManager(mLinearLayoutManager);
        stickersRecyclerView.scrollToPosition(firstVisibleItemPosition);
        expandButton.setImageResource(R.drawable.ic_up);
        expandIconLayout.setBackgroundResource(R.drawable.curved_top_bg);
    }

    /**
     * Grows the panel to maxStickerHeight and switches to the three-column grid, carrying over the
     * row's first visible position.
     */
    private void expandStickerLayout() {
        logText("Expanded");
        expanded = true;

        TransitionManager.beginDelayedTransition(recyclerLayout, new TransitionSet().addTransition(new ChangeBounds()));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, maxStickerHeight
        );
        stickerLayoutParams = layoutParams;

        layoutParams.gravity = Gravity.BOTTOM;
        recyclerLayout.setLayoutParams(layoutParams);

        int firstVisibleItemPosition = mLinearLayoutManager.findFirstVisibleItemPosition();
        stickersRecyclerView.setLayoutManager(gridLayoutManager);
        stickersRecyclerView.scrollToPosition(firstVisibleItemPosition);
        expandButton.setImageResource(R.drawable.ic_down);
        expandIconLayout.setBackgroundColor(Color.WHITE);
    }

    /**
     * Posted from onCreate so it runs after layout; until then maxStickerHeight is 0 and expanding
     * or dragging the panel would clamp to that.
     */
    private void measureMainFrameHeight() {
        maxStickerHeight = mainFrame.getHeight();
    }

    /**
     * Returns the file's lines each followed by a newline. A read error is swallowed and returns
     * whatever was read so far, so callers see it only as a later JSON parse failure.
     */
    private String getStickerMetaData(File f) {
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(f));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
        }
        return text.toString();
    }

    /**
     * Sets up the screen, the player, the sticker callbacks and the export progress receiver, then
     * starts restoring the project's saved stickers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, which the platform enforces.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(R.layout.activity_video_stickers);

        // Registered before anything else so export progress broadcasts can be received for the
        // whole life of the activity; onDestroy unregisters it.
        setReceiver();

        Intent intent = getIntent();
        projectID = intent.getStringExtra("projectID");

        videoProjectManager = new VideoProjectManager(this);
        projectPath = videoProjectManager.getProjectPath(projectID);
        // The full project video is what FFmpeg encodes on export; playback below uses a separate
        // preview file in the same folder.
        projectVideoPath = projectPath + projectID  + ".mp4";

        JSONObject videoData = null;
        try {
            videoData = videoProjectManager.getVideoData(projectID);

            // A project without video data cannot be edited, so the screen closes before any view
            // is bound.
            if (videoData == null) {
                Toast.makeText(this, R.string.error_opening_project, Toast.LENGTH_SHORT).show();
                finishAfterTransition();
                return;
            }

            // Real video dimensions size the export bitmaps and the watermark image; if parsing
            // fails they stay 0.
            videoHeight = videoData.getInt("videoHeight");
            videoWidth = videoData.getInt("videoWidth");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        navLogo = findViewById(R.id.nav_logo);
        optionsButton = findViewById(R.id.img_options);
        currentTimeText = findViewById(R.id.txt_time);
        playButton = findViewById(R.id.img_play);
        nextButton = findViewById(R.id.img_next);
        previousButton = findViewById(R.id.img_previous);
        audioButton = findViewById(R.id.img_audio);
        tempImageView = findViewById(R.id.tempImg);
        exportView = findViewById(R.id.exportView);
        totalTimeText = findViewById(R.id.txt_total_time);
        stickersRecyclerView = findViewById(R.id.stickers_recycler_view);
        recyclerLayout = findViewById(R.id.recycler_layout);
        expandButton = findViewById(R.id.img_expand_stickers);
        mainFrame = findViewById(R.id.mainFrame);
        expandIconLayout = findViewById(R.id.expand_icon_layout);
        watermarkView = findViewById(R.id.img_watermark);
        videoLoadingBar = findViewById(R.id.videoLoadingBar);

        // Tapping the logo forces an explicit save of the current sticker state.
        navLogo.setOnClickListener(view -> saveStickersData());

        mainFrame.post(() -> measureMainFrameHeight());

        //setting up export view
        exportProgressText = (TextView) findViewById(R.id.txt_export_progress);
        exportProgressBar = (ProgressBar) findViewById(R.id.progressbar_export);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.working));
        progressDialog.setCancelable(false);
        // Stays visible until loadStickersData finishes restoring saved stickers, or finds none.
        progressDialog.show();

        // setting up stickers layout
        gridLayoutManager = new GridLayoutManager(this, 3);
        mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        stickersRecyclerView.setLayoutManager(mLinearLayoutManager);

        gestureDetector = new GestureDetector(this, new SingleTapConfirm());
        // The touch listener handles drags and taps on the handle; taps reach the click listener
        // only through its performClick call.
        expandButton.setOnTouchListener((view, event) -> onExpandHandleTouch(view,event));

        expandButton.setOnClickListener(view -> onExpandClick(view));

        optionsButton.setOnClickListener(view -> onSettingsClick(view));

        nextButton.setOnClickListener(view -> onNextFrameClick(view));

        previousButton.setOnClickListener(view -> onPreviousFrameClick(view));

        stickerView = findViewById(R.id.stickerView);

        stickerView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return false;
            }
        });

        stickerView.setOnStickerOperationListener(new StickerView.OnStickerOperationListener() {
            @Override
            public void onStickerAdded(@NotNull Sticker sticker) {
            }

            @Override
            public void onStickerClicked(@NotNull Sticker sticker) {
            }

            @Override
            public void onStickerDeleted(@NotNull Sticker sticker) {
            }

            // Drag and zoom both end by recording the sticker's new matrix for the current
            // playback frame only; other frames keep their own matrices.
            @Override
            public void onStickerDragFinished(@NotNull Sticker sticker) {
                logText("onStickerDragFinished");

                updateStickerMatrix(sticker);
            }

            @Override
            public void onStickerTouchedDown(@NotNull Sticker sticker) {
            }

            @Override
            public void onStickerZoomFinished(@NotNull Sticker sticker) {
                logText("onStickerZoomFinished");

                updateStickerMatrix(sticker);
            }

            @Override
            public void onStickerFlipped(@NotNull Sticker sticker) {
            }

            // A double tap selects the sticker and opens its settings dialog, which acts on
            // selectedSticker.
            @Override
            public void onStickerDoubleTapped(@NotNull Sticker sticker) {
                logText("onStickerDoubleTapped");

                openStickerSettings(sticker);
            }
        });

        // setting up exoplayer

        videoSeekBar = (SeekBar) findViewById(R.id.video_seekbar);
        videoSeekBar.setIndeterminate(false);
        videoSeekBar.getProgressDrawable().setColorFilter(0, PorterDuff.Mode.MULTIPLY);
        videoSeekBar.setEnabled(true);


        exoPlayer = ExoPlayerFactory.newSimpleInstance(this);
        // Exact seeking is needed because the editor steps and edits single frames;
        // nearest-keyframe seeks would land on the wrong frame.
        exoPlayer.setSeekParameters(SeekParameters.EXACT);
        playerView = findViewById(R.id.exoPlayerView);

        playerView.hideController();
        playerView.setPlayer(exoPlayer);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVideoState();
            }
        });

        Uri filePathUri = null;
        filePathUri = Uri.fromFile(new File(projectPath + "preview_" + projectID + ".mp4"));

        if (filePathUri == null) {
            filePathUri = VideoURIHelper.getVideoContentUri(this, new File(projectPath + "preview_" + projectID + ".mp4"));
        }

        // source data
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, "Scribbl"));
        // Create a progressive media source pointing to the preview file
        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(filePathUri);

        exoPlayer.prepare(videoSource);
        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                // The loading bar and audio button swap places so the button is hidden while
                // buffering.
                if (playbackState == Player.STATE_BUFFERING) {
                    audioButton.setVisibility(View.GONE);
                    videoLoadingBar.setVisibility(View.VISIBLE);
                } else if (playbackState == Player.STATE_ENDED) {
                    videoLoadingBar.setVisibility(View.GONE);
                    audioButton.setVisibility(View.VISIBLE);
                } else if (playbackState == Player.STATE_READY) {
                    audioButton.setVisibility(View.VISIBLE);
                    videoLoadingBar.setVisibility(View.GONE);

                    // Frame rate, format size and duration are captured only once, the first time
                    // READY is seen, guarded by their sentinel values.
                    Format videoFormat = exoPlayer.getVideoFormat();

                    if (frameRate == -1) {
                        frameRate = videoFormat.frameRate;
                        logText("Fps : " + frameRate);
                    }

                    if (videoFormatWidth == 0 || videoFormatHeight == 0) {
                        videoFormatWidth = videoFormat.width;
                        videoFormatHeight = videoFormat.height;

                        logText("videoWidth : " + videoFormatWidth);
                        logText("videoHeight : " + videoFormatHeight);

                        // The watermark preview needs the decoded format size to compute its
                        // aspect, so it is built only here.
                        setWatermark();
                    }

                    if (videoDurationMs == 0) {
                        videoDurationMs = exoPlayer.getDuration();
                        logText("timeInMillisec : " + videoDurationMs);

                        // Seek bar units are 10 ms, so a 10,500 ms video gives a maximum of 1050
                        // and progress 300 corresponds to 3000 ms.
                        videoSeekBar.setMax((int) (videoDurationMs / 10));
                        currentTimeText.setText(DateUtils.formatElapsedTime(0));
                        totalTimeText.setText("/" + DateUtils.formatElapsedTime(videoDurationMs / 1000));

                        videoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                                // Only user drags seek, because updateProgress also sets the
                                // progress while playing and would otherwise trigger seeks.
                                if (fromUser) {
                                    exoPlayer.seekTo(seekBar.getProgress() * 10);

                                    long currentMilli = exoPlayer.getCurrentPosition();
                                    currentTimeText.setText(DateUtils.formatElapsedTime(currentMilli / 1000));

                                    DateUtils.formatElapsedTime(currentMilli / 1000);
                                    updateStickers(currentMilli);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                        // Polling loop reposted every 10 ms for the life of the activity; it
                        // updates the seek bar, time text and stickers only while playback is
                        // requested.
                        final Handler handler = new Handler();
                        handler.postDelayed(progressRunnable = new Runnable() {
                            @Override
                            public void run() {

                                // onDestroy nulls the player, so the loop ends by returning
                                // without reposting itself.
                                if (exoPlayer == null)
                                    return;

                                if (exoPlayer.getPlayWhenReady()) {
                                    try {
                                        long currentMilli = exoPlayer.getCurrentPosition();

                                        updateProgress(currentMilli);

                                        // Reaching the end rewinds to the start, so playback loops
                                        // while the play state stays on.
                                        if (currentMilli >= videoDurationMs) {
                                            exoPlayer.seekTo(0);
                                        }

                                        updateStickers(currentMilli);


                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                handler.postDelayed(progressRunnable, 10);
                            }
                        }, 0);
                    }
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
            }

        });

        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current volume is saved before muting so unmuting restores it instead of
                // forcing full volume.
                if (!muted) {
                    savedVolumeLevel = exoPlayer.getVolume();
                    exoPlayer.setVolume(0);
                    audioButton.setImageResource(R.drawable.ic_audio_off);
                    muted = true;
                } else {
                    exoPlayer.setVolume(savedVolumeLevel);
                    audioButton.setImageResource(R.drawable.ic_audio_on);

                    muted = false;
                }
            }
        });

        setUpPressAnimations();
        getAnimationData();
        // Must follow player setup, because restoring reads the current position and may pause the
        // player.
        loadStickersData();
    }

    /**
     * Gives the frame-step, options and play buttons a shrink on press and a spring back on
     * release or move. Returning false lets their click listeners still fire.
     */
    private void setUpPressAnimations() {
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        startScaleAnimation(view);
                        break;

                    case MotionEvent.ACTION_UP:

                        cancelScaleAnimation(view);

                        if (!isTouchPressed) {
                            isTouchPressed = false;
                        } else {
                            isTouchPressed = false;
                        }

                        break;

                    case MotionEvent.ACTION_MOVE:

                        cancelScaleAnimation(view);
                        isTouchPressed = true;
                        break;
                }

                return false;
            }
        };

        previousButton.setOnTouchListener(touchListener);
        nextButton.setOnTouchListener(touchListener);
        optionsButton.setOnTouchListener(touchListener);
        playButton.setOnTouchListener(touchListener);

    }

    /**
     * Progress arrives as local broadcasts with the action "percentDone", handled by
     * FFMPEGProgressReceiver.
     */
    private void setReceiver() {
        progressReceiver = new FFMPEGProgressReceiver();

        IntentFilter progressFilter = new IntentFilter();
        progressFilter.addAction("percentDone");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(progressReceiver, progressFilter);
    }

    private void onExpandClick(View view) {
        toggleStickersLayout();
    }

    private void onSettingsClick(View view) {
        openProjectSettings();
    }

    private void onNextFrameClick(View view) {
        // Each press moves two video frames forward; moveFrame clamps the target to the video
        // length.
        moveFrame(2);
    }

    private void onPreviousFrameClick(View view) {
        moveFrame(-2);
    }

    /**
     * The project dialog is dismissed after the export dialog is shown, leaving only the export
     * choices on screen.
     */
    private void onExportClick(View view) {
        showExportOptions();
        projectSettingsDialog.dismiss();
    }

    private void onResetClick(View view) {
        resetProject();
        projectSettingsDialog.dismiss();
    }

    // dragging the handle resizes the stickers panel between the collapsed height and the frame height
    private boolean onExpandHandleTouch(View view, MotionEvent event) {
        int Y;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) recyclerLayout.getLayoutParams();

        if (gestureDetector.onTouchEvent(event)) {
            cancelScaleAnimation(view);
            expandButton.performClick();
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                startScaleAnimation(view);

                Y = (int) event.getRawY();
                touchStartY = Y;
                return true;
            case MotionEvent.ACTION_MOVE:

                cancelScaleAnimation(view);

                Y = (int) event.getRawY();
                // Moving the finger up grows the panel. For example a 330 px panel with the finger
                // moving from y 900 to 850 gives 330 - (850 - 900) = 380 px.
                int newHeight = params.height - (Y - touchStartY);

                // The height is held between the collapsed 110 dp and the measured frame height.
                if (newHeight < Utils.dpToPx(110)) {
                    newHeight = Utils.dpToPx(110);
                } else if (newHeight > maxStickerHeight) {
                    newHeight = maxStickerHeight;
                }

                params.height = newHeight;
                // The start point is reset on each move so the next step applies only the new
                // delta.
                touchStartY = (int) event.getRawY();
                recyclerLayout.setLayoutParams(params);

                return true;

            case MotionEvent.ACTION_UP:

                cancelScaleAnimation(view);

                if (!isTouchPressed) {
                    isTouchPressed = false;
                } else {
                    isTouchPressed = false;
                }

                // On release the panel snaps: any growth past collapsed height expands it fully,
                // and any shrink below full height while expanded collapses it.
                if (params.height > Utils.dpToPx(110) && !expanded) {
                    expandStickerLayout();
                } else if (params.height < maxStickerHeight && expanded) {
                    collapseStickersLayout();
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Steps playback by whole frames: the position is converted to a frame index, moved by jump,
     * and converted back. At 30 fps, 1000 ms is frame 30, plus 2 gives 32 and 32000 / 30 = 1066
     * ms.
     */
    private void moveFrame(int jump) {
        pauseVideo();
        long frameMs = frameToMillis(millisToFrame(exoPlayer.getCurrentPosition()) + jump);

        if (frameMs > videoDurationMs) {
            frameMs = videoDurationMs;
        }

        if(frameMs <= 0){
            frameMs = 0;
        }

        exoPlayer.seekTo(frameMs);

        // Seek bar and stickers are updated directly because the polling loop skips updates while
        // paused.
        updateProgress(frameMs);
        updateStickers(frameMs);
    }

    private void updateProgress(long currentMilli) {
        videoSeekBar.setProgress((int) (currentMilli / 10));
        currentTimeText.setText(DateUtils.formatElapsedTime(currentMilli / 1000));
    }

    /**
     * Truncates toward zero; at 30 fps, 1050 ms gives frame 31.
     */
    int millisToFrame(long ms) {
        return (int) (ms * frameRate / 1000f);
    }

    /**
     * frameRate is a float, so the division is in floating point and the result is truncated to
     * whole milliseconds.
     */
    long frameToMillis(int frame) {
        return (long) ((frame * 1000) / frameRate);
    }

    /**
     * A sticker is shown only while the time lies in its inclusive start-to-end window, and only
     * visible stickers get a new frame image and matrix. The view is redrawn once after all
     * stickers are updated.
     */
    private void updateStickers(long currentMilli) {

        List<Sticker> stickers = stickerView.getStickers();

        for (int i = 0; i < stickers.size(); i++) {
            Sticker sticker = stickers.get(i);
            if (currentMilli >= sticker.getStickerProperties().getStartDuration()
                    && currentMilli <= sticker.getStickerProperties().getEndDuration()) {
                sticker.show = true;
                updateSticker(currentMilli, sticker);
            } else {
                sticker.show = false;
            }
        }

        stickerView.refresh();
    }

    private void updateThumb(long ms) {
    }

    private void updateSticker(long currentMilli, final Sticker sticker) {

        // Frames elapsed since the sticker started index its per-frame lists; a time past the last
        // entry reuses the final frame.
        int index = getAnimationIndex(currentMilli, sticker.getStickerProperties().getStartDuration());
        int total = sticker.getStickerProperties().getAnimPathList().size();
        if (index >= total) {
            index = total - 1;
        }

        final String path = sticker.getStickerProperties().getAnimPathList().get(index);
        // Stickers marked not yet transformed, as duplicates are, get their matrix list rebuilt on
        // first display: every frame slot holds the one Matrix stored at firstTransformIndex.
        if (!sticker.getStickerProperties().getFirstTransformed()) {

            matrixList = new ArrayList<>();

            // The frame count is the sticker duration in playback frames; for example 30 fps and
            // 2000 ms give 60 slots.
            int frames = Math.round(frameRate * (sticker.getStickerProperties().getTotalDuration() * 1f / 1000));
            Matrix firstMatrix = sticker.getStickerProperties().getMatrixList().get(sticker.getStickerProperties().getFirstTransformIndex());

            while (frames != 0) {
                matrixList.add(firstMatrix);
                frames--;
            }

            sticker.getStickerProperties().setMatrixList(matrixList);
            sticker.getStickerProperties().setFirstTransformed(true);
        }

        // A copy is set so later gestures change the sticker, not the stored per-frame matrix,
        // until updateStickerMatrix records it.
        sticker.setMatrix(new Matrix(sticker.getStickerProperties().getMatrixList().get(index)));

        File file = new File(path);
        // The frame image goes through tempImageView, and the sticker takes the drawable that view
        // holds once Picasso reports success, so the frame swaps in asynchronously.
        Picasso.get()
                .load(file)
                .into(tempImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Drawable d = tempImageView.getDrawable();
                        sticker.setDrawable(d);
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
    }

    /**
     * Stores a copy of the sticker's current matrix for the playback frame at the moment the
     * gesture ended, then persists the project.
     */
    private void updateStickerMatrix(final Sticker sticker) {

        int index = getAnimationIndex(exoPlayer.getCurrentPosition(), sticker.getStickerProperties().getStartDuration());

        Matrix updatedMatrix = new Matrix(sticker.getMatrix());
        float[] matrixValues = new float[9];
        updatedMatrix.getValues(matrixValues);

        sticker.getStickerProperties().updateMatrixProperty(index, updatedMatrix);

        saveStickersData();
    }

    /**
     * Builds the FFmpeg command that lays the rendered PNG sequence over the project video and
     * queues it.
     */
    private void saveFfmpeg() {

        ensureSaveFolder();

        int estimatedDurationSec = totalFrames / 30;

        videoFileName = "Scribbl_Video_" + getUniqueID();
        outputPath = videoProjectManager.save_folder +
                videoFileName + ".mp4";

        String[] cmd;
        // With the watermark, inputs are the video, the frame sequence at the editor's frame rate,
        // and img_wm.png. Frames are overlaid at the top-left and the watermark at the
        // bottom-right. The "0:a?" map copies audio only if the source has any.
        if (watermarkEnabled) {
            cmd = new String[]{
                    "-i",
                    projectVideoPath,
                    "-framerate",
                    frameRate + "",
                    "-i",
                    exportFolder.getPath() + "/img%04d.png",
                    "-i",
                    exportFolder.getPath() + "/img_wm.png",
                    "-filter_complex",
                    "[0][1]overlay[v1];[v1][2]overlay=x=(main_w-overlay_w):y=(main_h-overlay_h)[v2]",
                    "-map",
                    "[v2]",
                    "-map",
                    "0:a?",
                    outputPath
            };
        } else {
            // Without the watermark, the frame sequence is overlaid centered; the frames are
            // already full video size, so the offsets come out as zero.
            cmd = new String[]{
                    "-i",
                    projectVideoPath,
                    "-framerate",
                    frameRate + "",
                    "-i",
                    exportFolder.getPath() + "/img%04d.png",
                    "-filter_complex",
                    "[0:v][1:v]overlay=(W-w)/2:(H-h)/2",
                    outputPath
            };
        }

        executeCmd(cmd);
    }

    /**
     * Creates the output folder if needed; a failure is only logged, and FFmpeg then reports its
     * own error.
     */
    void ensureSaveFolder() {
        try {
            File folder = new File(videoProjectManager.save_folder);
            if (!folder.exists())
                folder.mkdirs();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Concatenates two formatted parts of the current time, using the default locale, to build the
     * output name.
     */
    public String getUniqueID() {
        String dateHour = new SimpleDateFormat("yyddmm").format(new Date());
        String time = new SimpleDateFormat("HHmm").format(new Date());
        return dateHour + "" + time;
    }

    /**
     * The service receives the command and the frame count, and reports progress back through the
     * local broadcast that FFMPEGProgressReceiver handles.
     */
    private void executeCmd(String[] cmd) {
        showExportView();
        Intent intent = new Intent(getApplicationContext(), FFMPEGService.class);
        intent.putExtra("cmd", cmd);
        intent.putExtra("totalFrames", totalFrames);
        FFMPEGService.enqueueWork(VideoStickersActivityy.this, intent);
    }

    /**
     * Runs once the receiver sees the completion value and copies the encoded file into the
     * gallery off the main thread.
     */
    private void finishOperation() {
        new SaveToGallery().execute();
    }

    private void onColorClick(View view) {
        openColorSettings();
        settingsDialog.dismiss();
    }

    /**
     * Converts time since the sticker's start to a per-frame index; starting at 2000 ms, at 3500
     * ms and 30 fps gives 1500 * 30 / 1000 = 45.
     */
    private int getAnimationIndex(long currentMilli, long stickerStartTime) {
        return (int) ((currentMilli - stickerStartTime) * frameRate * 1f / 1000);
    }

    private void onPastePreviousClick(View view) {
        pastePropertiesToPreviousFrames();
        settingsDialog.dismiss();
    }

    /**
     * Copies the matrix of the current frame to every earlier frame of the selected sticker,
     * indices index - 1 down to 0.
     */
    private void pastePropertiesToPreviousFrames() {
        int index = getAnimationIndex(exoPlayer.getCurrentPosition(), selectedSticker.getStickerProperties().getStartDuration());

        matrixList = new ArrayList<>();
        Matrix currentAnimMatrix = selectedSticker.getStickerProperties().getMatrixList().get(index);

        for (int i = index - 1; i >= 0; i--) {
            selectedSticker.getStickerProperties().updateMatrixProperty(i, currentAnimMatrix);
        }

        saveStickersData();
    }

    private void onPasteAllClick(View view) {
        pastePropertiesToAllFrames();

        settingsDialog.dismiss();
    }

    /**
     * Applies the current frame's matrix to every frame slot of the selected sticker, including
     * the current one.
     */
    private void pastePropertiesToAllFrames() {
        int index = getAnimationIndex(exoPlayer.getCurrentPosition(), selectedSticker.getStickerProperties().getStartDuration());

        matrixList = new ArrayList<>();
        Matrix currentAnimMatrix = selectedSticker.getStickerProperties().getMatrixList().get(index);

        for (int i = 0; i < selectedSticker.getStickerProperties().getMatrixList().size(); i++) {
            selectedSticker.getStickerProperties().updateMatrixProperty(i, currentAnimMatrix);
        }

        saveStickersData();
    }

    private void onRemoveClick(View view) {
        removeAnimation();

        settingsDialog.dismiss();
    }

    /**
     * Removes the selected sticker from the view and saves, so it is also dropped from the stored
     * project.
     */
    private void removeAnimation() {
        stickerView.remove(selectedSticker);

        saveStickersData();
    }

    private void onDuplicateClick(View view) {

        duplicateSticker();

        settingsDialog.dismiss();
    }

    /**
     * Copies the timing, animation and color of the selected sticker into a new one and remembers
     * the current frame as firstTransformIndex.
     */
    private void duplicateSticker() {
        long startDuration = selectedSticker.getStickerProperties().getStartDuration();

        int firstTransformIndex = getAnimationIndex(exoPlayer.getCurrentPosition(), startDuration);

        StickerProperties stickerProperties = new StickerProperties();
        stickerProperties.setStartDuration(selectedSticker.getStickerProperties().getStartDuration());
        stickerProperties.setAnimName(selectedSticker.getStickerProperties().getAnimName());
        stickerProperties.setTotalFrames(selectedSticker.getStickerProperties().getTotalFrames());
        stickerProperties.setTotalDuration(selectedSticker.getStickerProperties().getTotalDuration());
        stickerProperties.setOverlayColor(selectedSticker.getStickerProperties().getOverlayColor());
        stickerProperties.setFirstTransformIndex(firstTransformIndex);
        // Marking it untransformed makes updateSticker rebuild every frame's matrix from the slot
        // at firstTransformIndex the first time it is shown.
        stickerProperties.setFirstTransformed(false);

        final Drawable d = selectedSticker.getDrawable();
        Sticker duplicateSticker = new DrawableSticker(d);
        duplicateSticker.setStickerProperties(stickerProperties);
        stickerView.addSticker(duplicateSticker);
        createNewStickerMatrixList(duplicateSticker);

        // The dialog covers a fixed 1-second delay after the sticker is added.
        progressDialog.show();
        new Handler().postDelayed(() -> dismissProgress(),1000);
        stickerView.refresh();
        saveStickersData();
    }

    private void dismissProgress() {
        progressDialog.dismiss();
    }

    private void onBringFrontClick(View view) {
        bringAnimationToFront();

        settingsDialog.dismiss();
    }

    /**
     * Moves the selected sticker to the last position in the view's list, which is the top layer,
     * then saves so the order persists.
     */
    private void bringAnimationToFront() {
        stickerView.sendToLayer(stickerView.stickers.indexOf(selectedSticker), stickerView.stickers.size() - 1);

        saveStickersData();
    }

    private void onSendBackClick(View view) {
        sendAnimationToBack();
        settingsDialog.dismiss();
    }

    /**
     * Moves the selected sticker to position 0, the bottom layer.
     */
    private void sendAnimationToBack() {
        stickerView.sendToLayer(stickerView.stickers.indexOf(selectedSticker), 0);

        saveStickersData();
    }

    private void onPasteNextClick(View view) {
        pastePropertiesToNextFrames();
        settingsDialog.dismiss();
    }

    /**
     * Copies the current frame's matrix to every later frame of the selected sticker, leaving
     * earlier frames untouched.
     */
    private void pastePropertiesToNextFrames() {
        int index = getAnimationIndex(exoPlayer.getCurrentPosition(), selectedSticker.getStickerProperties().getStartDuration());

        matrixList = new ArrayList<>();
        Matrix currentAnimMatrix = selectedSticker.getStickerProperties().getMatrixList().get(index);

        for (int i = index + 1; i < selectedSticker.getStickerProperties().getMatrixList().size(); i++) {
            selectedSticker.getStickerProperties().updateMatrixProperty(i, currentAnimMatrix);
        }

        saveStickersData();
    }

    private void copyOverlayColor() {
        copiedOverlayColor = selectedSticker.getStickerProperties().getOverlayColor();
    }

    /**
     * Ignored until a color has been copied; otherwise sets the color, redraws and saves.
     */
    private void pasteOverlayColor() {
        if (copiedOverlayColor == -1) {
            return;
        }

        selectedSticker.getStickerProperties().setOverlayColor(copiedOverlayColor);
        stickerView.refresh();

        saveStickersData();
    }

    private void onCopyColorClick(View view) {
        copyOverlayColor();
        settingsDialog.dismiss();
    }

    private void onPasteColorClick(View view) {
        pasteOverlayColor();
        settingsDialog.dismiss();
    }

    private void onCloseSettingsClick(View view) {
        settingsDialog.dismiss();
    }

    /**
     * Sizes the watermark preview from the video area width and the height that width gives at the
     * video's aspect. For example 1080 px wide and a 1920 by 1080 video give 1080 * 1080 / 1920 =
     * 607.
     */
    private void setWatermark() {
        int originalWidth = findViewById(R.id.videoLayout).getWidth();
        int scaledWidth = (originalWidth * videoFormatHeight) / videoFormatWidth;

        logText("W : " + originalWidth);
        logText("H : " + scaledWidth);

        logText("exoPlayerView W : " + playerView.getWidth());
        logText("exoPlayerView H : " + playerView.getHeight());

        watermarkBitmap = getWaterMark(originalWidth, scaledWidth);
        watermarkView.setImageBitmap(watermarkBitmap);
    }

    /**
     * Scales the bundled watermark image to a quarter of the given width at a 320:180 ratio; 1080
     * gives 270 by 151. If the asset cannot be opened, null is returned.
     */
    private Bitmap getWaterMark(int width, int height) {
        Bitmap b = null;
        InputStream is;

        try {
            int newWidth = (width * 25) / 100;
            int newHeight = (newWidth * 180) / 320;
            is = getAssets().open("watermark/wm_29.png");
            b = BitmapFactory.decodeStream(is);
            b = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return b;
    }

    /**
     * Builds the per-sticker settings dialog once and reuses it; later calls return at the flag
     * check, so every button listener is set only on the first open.
     */
    private void setUpSettingsDialog() {
        if (settingsDialogInitialized) {
            return;
        }

        settingsDialogInitialized = true;

        LayoutInflater inflater = LayoutInflater.from(this);
        View settingsView = inflater.inflate(R.layout.dialog_sticker_settings, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(settingsView);

        pasteNextButton = (LinearLayout) settingsView.findViewById(R.id.setting_paste_next);
        pastePreviousButton = (LinearLayout) settingsView.findViewById(R.id.setting_paste_previous);
        colorButton = (LinearLayout) settingsView.findViewById(R.id.setting_color);
        EditText stickerDurationEdittext = (EditText) settingsView.findViewById(R.id.setting_duration);
        removeButton = (LinearLayout) settingsView.findViewById(R.id.setting_remove);
        pasteAllButton = (LinearLayout) settingsView.findViewById(R.id.setting_paste_all);
        pasteColorButton = (LinearLayout) settingsView.findViewById(R.id.setting_paste_color);
        copyColorButton = (LinearLayout) settingsView.findViewById(R.id.setting_copy_color);
        duplicateButton = (LinearLayout) settingsView.findViewById(R.id.setting_duplicate);

        saveDurationButton = (Button) settingsView.findViewById(R.id.btn_save_duration);

        sendBackButton = (LinearLayout) settingsView.findViewById(R.id.setting_send_back);
        bringFrontButton = (LinearLayout) settingsView.findViewById(R.id.setting_bring_front);

        saveDurationButton.setOnClickListener(v -> onCloseSettingsClick(v));

        sendBackButton.setOnClickListener(view -> onSendBackClick(view));
        bringFrontButton.setOnClickListener(view -> onBringFrontClick(view));
        pasteNextButton.setOnClickListener(view -> onPasteNextClick(view));
        pastePreviousButton.setOnClickListener(view -> onPastePreviousClick(view));
        pasteAllButton.setOnClickListener(v -> onPasteAllClick(v));
        removeButton.setOnClickListener(v -> onRemoveClick(v));
        colorButton.setOnClickListener(view -> onColorClick(view));
        copyColorButton.setOnClickListener(view -> onCopyColorClick(view));
        pasteColorButton.setOnClickListener(view -> onPasteColorClick(view));
        duplicateButton.setOnClickListener(view -> onDuplicateClick(view));

        settingsDialog = dialogBuilder.create();
        settingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Dismissing always redraws the stickers, which picks up changes made by the dialog's
        // actions.
        settingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stickerView.refresh();
            }
        });

        WindowManager.LayoutParams wmlp = settingsDialog.getWindow().getAttributes();
        // The dialog is pushed down by 72 dp and fixed at 400 dp wide.
        wmlp.y = Utils.dpToPx(72);
        settingsDialog.getWindow().setAttributes(wmlp);
        settingsDialog.getWindow().setLayout(Utils.dpToPx(400), WindowManager.LayoutParams.WRAP_CONTENT);
        settingsDialog.getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * Builds the project dialog with export and reset actions once, guarded like the sticker
     * settings dialog.
     */
    private void setUpProjectSettingsDialog() {
        if (projectDialogInitialized) {
            return;
        }

        projectDialogInitialized = true;

        LayoutInflater inflater = LayoutInflater.from(this);
        View settingsView = inflater.inflate(R.layout.dialog_sticker_project_settings, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(settingsView);

        exportButtonLayout = (LinearLayout) settingsView.findViewById(R.id.setting_export);
        resetButtonLayout = (LinearLayout) settingsView.findViewById(R.id.setting_reset);

        exportButtonLayout.setOnClickListener(view -> onExportClick(view));
        resetButtonLayout.setOnClickListener(view -> onResetClick(view));

        projectSettingsDialog = dialogBuilder.create();
        projectSettingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        projectSettingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onSettingsDismissed(dialog);
            }
        });

        WindowManager.LayoutParams wmlp = projectSettingsDialog.getWindow().getAttributes();
        projectSettingsDialog.getWindow().setAttributes(wmlp);
        projectSettingsDialog.getWindow().setLayout(Utils.dpToPx(400), WindowManager.LayoutParams.WRAP_CONTENT);
        projectSettingsDialog.getWindow().setGravity(Gravity.CENTER);

    }

    private void onSettingsDismissed(DialogInterface dialog) {
        stickerView.refresh();
    }

    /**
     * The chosen color comes back through onColorSelected, which applies it to selectedSticker.
     */
    private void openColorSettings() {
        ColorPickerDialog.newBuilder()
                .setColor(selectedSticker.getStickerProperties().getOverlayColor())
                .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                .setShowAlphaSlider(true)
                .show(VideoStickersActivityy.this);
    }

    /**
     * Back first collapses an expanded panel; only a collapsed panel asks whether to leave.
     */
    @Override
    public void onBackPressed() {
        if (expanded) {
            collapseStickersLayout();
        } else {
            showBackConfirmation();
        }
    }

    /**
     * Writes the two fixed images export needs into the export folder: a blank frame at full video
     * size for frames with no visible sticker, and the watermark image for the FFmpeg overlay.
     */
    private void setUpBitmaps() {
        try {
            InputStream is;
            Bitmap blankBitmap = null;
            is = getAssets().open("blank.png");
            blankBitmap = BitmapFactory.decodeStream(is);
            blankBitmap = createScaledBitmap(blankBitmap, videoWidth, videoHeight);

            FileOutputStream blankFileOutputStream;

            String path = exportFolder.getPath();

            File blankFile = new File(path, "img_blank.png");
            blankFileOutputStream = new FileOutputStream(blankFile);
            blankBitmap.compress(Bitmap.CompressFormat.PNG, 100, blankFileOutputStream);
            blankBitmap.setHasAlpha(true);
            blankFileOutputStream.flush();
            blankFileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {

            FileOutputStream watermarkOutputStream;
            // Sized from the real video width; a 1920-wide video gives a 480 by 270 watermark.
            Bitmap watermarkBitmap = getWaterMark(videoWidth, videoHeight);

            String path = exportFolder.getPath();

            File watermarkFile = new File(path, "img_wm.png");
            watermarkOutputStream = new FileOutputStream(watermarkFile);
            watermarkBitmap.compress(Bitmap.CompressFormat.PNG, 100, watermarkOutputStream);
            watermarkBitmap.setHasAlpha(true);
            watermarkOutputStream.flush();
            watermarkOutputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stretches src to exactly the destination size with filtering, scaling width and height
     * independently, so the aspect ratio may change.
     */
    private static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight) {
        Bitmap output = Bitmap.createBitmap(dstWidth, dstHeight, src.getConfig());
        float scaleX = (float) dstWidth / src.getWidth();
        float scaleY = (float) dstHeight / src.getHeight();
        Matrix m = new Matrix();
        m.setScale(scaleX, scaleY, 0, 0);
        Canvas canvas = new Canvas(output);
        canvas.setMatrix(m);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(src, 0, 0, paint);

        return output;
    }

    /**
     * Turns export progress broadcasts into the export view's text and bar.
     */
    private class FFMPEGProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int percentDone = intent.getIntExtra("percentDone", 0);

            // 999 is handled as completion and starts the gallery copy; values 1 to 100 are shown
            // as percentages, and any other value shows the plain rendering text.
            if (percentDone == 999) {
                finishOperation();
            } else if (percentDone > 0 && percentDone <= 100) {
                showExportView();
                exportProgressText.setText(getString(R.string.rendering) + "   " + percentDone + getString(R.string.percent_done));
                exportProgressBar.setProgress(percentDone);
            } else {
                exportProgressText.setText(getString(R.string.rendering));
            }
        }

    }

    /**
     * Playback is paused whenever the screen loses focus; it is not resumed automatically.
     */
    @Override
    protected void onPause() {
        super.onPause();
        exoPlayer.setPlayWhenReady(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        setLayout();
    }

    /**
     * The logo reflects the current purchase state and is refreshed on every resume.
     */
    private void setLayout() {
        navLogo.setImageResource(PremiumHelperUtils.hasActivePurchase() ? R.drawable.ic_nav_logo_scribbl_pro : R.drawable.ic_nav_logo_scribbl);
    }

    @Override
    protected void onStop() {
        super.onStop();
        exoPlayer.setPlayWhenReady(false);
    }

    /**
     * Only checks that the animation's directory exists, not how many files it holds.
     */
    private boolean animExists(String animName) {
        File f = new File(this.getCacheDir(), animName);
        if (f.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds one matrix and one image path per playback frame, so a sticker's frames line up with
     * video frames whatever its own frame count.
     */
    private void createNewStickerMatrixList(Sticker sticker) {

        matrixList = new ArrayList<>();
        animPathList = new ArrayList<>();

        int frames = Math.round(frameRate * (sticker.getStickerProperties().getTotalDuration() * 1f / 1000));
        // Maps playback frames onto animation frames. At 30 fps, 2000 ms gives 60 slots; 30
        // animation frames give a step of 0.5, so slot 7 uses animation frame round(3.5) = 4.
        float animPathStep = sticker.getStickerProperties().getTotalFrames() * 1f / frames;

        int etlFrame = 0;
        while (frames != 0) {
            // Each slot starts with its own copy of the sticker's current matrix, so editing one
            // frame later leaves the others unchanged.
            matrixList.add(new Matrix(sticker.getMatrix()));

            int animFrame = Math.round(etlFrame * animPathStep);
            String stickerPath = getStickerPath(animFrame, sticker);

            animPathList.add(stickerPath);
            etlFrame++;
            frames--;
        }

        sticker.getStickerProperties().setMatrixList(matrixList);
        sticker.getStickerProperties().setAnimPathList(animPathList);
    }

    /**
     * The frame number is zero-padded to at least two digits after the fixed prefix; frame 4 gives
     * anim_00004.png.
     */
    private String getStickerPath(int frame, Sticker sticker) {
        String path = this.getCacheDir() + "/" + sticker.getStickerProperties().getAnimName() + "/anim_000"
                + String.format(Locale.ENGLISH, "%02d", frame) + ".png";

        return path;
    }

    @Override
    protected void onDestroy() {
        // Unregistering and nulling the player also stops the polling loop, which checks for null
        // before reposting.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(progressReceiver);
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }

        super.onDestroy();
    }

    /**
     * Renders one export frame: on a worker thread it collects what each visible sticker shows at
     * exportFrameIndex, then draws those at full video size.
     */
    private class LongOperation extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            if (stickerExportView == null)
                stickerExportView = new StickerExportView(VideoStickersActivityy.this, null);

            stickerSettingsList = new ArrayList<>();

            // Times come from the frame index, so export samples exactly one time per frame
            // regardless of playback.
            long currentMilli = frameToMillis(exportFrameIndex);

            for (int i = 0; i < exportStickers.size(); i++) {
                Sticker sticker = exportStickers.get(i);
                if (currentMilli >= sticker.getStickerProperties().getStartDuration()
                        && currentMilli <= sticker.getStickerProperties().getEndDuration()) {
                    int index = getAnimationIndex(currentMilli, sticker.getStickerProperties().getStartDuration());
                    StickerSettings stickerSettings = new StickerSettings();
                    int total = sticker.getStickerProperties().getAnimPathList().size();
                    if (index >= total) {
                        index = total - 1;
                    }
                    final String path = sticker.getStickerProperties().getAnimPathList().get(index);
                    stickerSettings.setPath(path);
                    // Matrices are saved in screen coordinates and are scaled up to video
                    // coordinates for the full-size frame.
                    stickerSettings.setMatrix(getResizedMatrix(sticker.getStickerProperties().getMatrixList().get(index)));
                    stickerSettings.setOverlayColor(sticker.getStickerProperties().getOverlayColor());
                    stickerSettingsList.add(stickerSettings);
                }
            }

            if (stickerSettingsList.size() > 0) {
                // Drawing must happen on the main thread. The runnable is queued before
                // doInBackground returns, so it runs ahead of onPostExecute, which writes the
                // bitmap.
                runOnUiThread(() -> prepareExportBitmap());
            } else {
                // A null bitmap tells saveFrameImage to copy the blank frame instead.
                exportBitmap = null;
            }

            return "";
        }

        private void prepareExportBitmap() {
            // Forces the export view to the real video size before drawing, since it is never laid
            // out on screen.
            stickerExportView.onSizeChanged(videoWidth, videoHeight, videoWidth, videoHeight);
            stickerExportView.invalidate();

            if (exportBitmap != null) {
                // The previous frame's bitmap is recycled before allocating the next, keeping one
                // full-size bitmap alive at a time.
                exportBitmap.recycle();
                exportBitmap = null;
            }

            exportBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(exportBitmap);
            stickerExportView.draw(c);
        }

        @Override
        protected void onPostExecute(String result) {
            saveImage();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Undoes the screen scale; with a 540 px view over a 1080 px video, widthScale is 0.5 and the
     * matrix is scaled by 2.
     */
    public Matrix getResizedMatrix(Matrix matrix) {
        Matrix newMatrix = new Matrix(matrix);
        newMatrix.postScale(1 / widthScale, 1 / widthScale);
        return newMatrix;
    }

    private void showExportView() {
        exportView.setVisibility(View.VISIBLE);
    }

    /**
     * Copies the encoded video into the shared media store and returns null on failure, which
     * onPostExecute reports as a failed export.
     */
    private class SaveToGallery extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            final int sdkInt = Build.VERSION.SDK_INT;

            ContentValues contentValues = new ContentValues();
            ContentResolver resolver = getContentResolver();
            exportedFile = new File(outputPath);
            // From Android 10 the entry is placed by relative path under DCIM on the primary
            // volume; older versions give the absolute file path in the DATA column.
            if (sdkInt >= Build.VERSION_CODES.Q) {
                contentValues.put(Video.Media.RELATIVE_PATH, "DCIM/Scribbl");
                contentValues.put(Video.Media.TITLE, videoFileName);
                contentValues.put(Video.Media.DISPLAY_NAME, videoFileName);
                contentValues.put(Video.Media.MIME_TYPE, "video/mp4");
                contentValues.put(Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);

                Uri videoUri = Video.Media.getContentUri("external_primary");
                savedVideoUri = resolver.insert(videoUri, contentValues);
            } else {
                String APP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DCIM + "/Scribbl";
                File scribblFolder = new File(APP_DIR);
                if (!scribblFolder.exists()) {
                    scribblFolder.mkdirs();
                }

                File videoFile = new File(APP_DIR, videoFileName + ".mp4");
                contentValues.put(Video.Media.TITLE, videoFileName);
                contentValues.put(Video.Media.DISPLAY_NAME, videoFileName);
                contentValues.put(Video.Media.MIME_TYPE, "video/mp4");
                contentValues.put(Video.Media.DATA, videoFile.getAbsolutePath());

                contentValues.put(Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                savedVideoUri = getContentResolver().insert(Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            }

            if (sdkInt >= Build.VERSION_CODES.Q) {
                contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
            }

            try {
                // Writes through the content resolver's descriptor, in 8 KiB chunks. If
                // savedVideoUri is null the copy throws and the export is reported as failed.
                ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(savedVideoUri, "w");
                FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());

                File f = new File(exportedFile.getAbsolutePath());
                FileInputStream fileInputStream = new FileInputStream(f);

                byte buf[] = new byte[8192];
                int len;


                while ((len = fileInputStream.read(buf)) > 0) {
                    fileOutputStream.write(buf, 0, len);
                }

                fileOutputStream.close();
                fileInputStream.close();
                parcelFileDescriptor.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }


            // Clearing the pending flag publishes the entry to other apps once the copy is
            // complete.
            if (sdkInt >= Build.VERSION_CODES.Q) {
                contentValues.clear();
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(savedVideoUri, contentValues, null, null);
            }

            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            // The index is reset for both outcomes so a later export starts from frame 0.
            exportFrameIndex = 0;
            exportInProgress = false;
            if (s == null) {
                hideExportView();
                showToast(getString(R.string.cannot_export));
                return;
            }
            // Both the frame images and the intermediate encoded file are removed once the
            // media-store copy exists.
            deleteExportImagesAndVideo();

            hideExportView();

            showToast(getString(R.string.saved));

            openVideo();
        }
    }

    /**
     * Opens the saved video in a viewer once; the URI is cleared afterwards so it is not opened
     * again.
     */
    private void openVideo() {
        logText("Trying to open video");
        if (savedVideoUri != null) {

            logText("Opening video");
            PremiumHelperUtils.ignoreNextAppStart();

            Intent intent = new Intent(Intent.ACTION_VIEW, savedVideoUri);
            intent.setDataAndType(savedVideoUri, "video/mp4");
            startActivity(intent);

            savedVideoUri = null;
        }
    }

    /**
     * Deletes the whole export folder, including frames, blank and watermark images, plus the
     * encoded file in the save folder.
     */
    private void deleteExportImagesAndVideo() {
        File rootFolder = new File(exportFolder.getPath());

        if(rootFolder.exists()){
            try {
                FileUtils.deleteDirectory(rootFolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(exportedFile.exists()){
            exportedFile.delete();
        }

    }

    private void hideExportView() {
        try {
            exportView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports preparation progress from the frame already rendered, then writes the frame off the
     * main thread. At index 158 of 315 this shows 157 * 100 / 315 = 49 percent.
     */
    private void saveImage() {

        int progress = totalFrames > 0 ? ((exportFrameIndex - 1) * 100) / totalFrames : 0;

        if (progress > 0) {
            exportProgressText.setText(getString(R.string.preparing) + "   " + progress + getString(R.string.percent_done));
            exportProgressBar.setProgress(progress);
            logText(getString(R.string.preparing) + "   " + progress + getString(R.string.percent_done));
        }

        new Thread(() -> saveFrameImage()).start();
    }

    /**
     * Writes the current frame as img plus a four-digit, one-based number, matching the
     * img%04d.png pattern in the FFmpeg command. It then continues with the next frame or starts
     * encoding.
     */
    private void saveFrameImage() {

        FileOutputStream imageOutputStream;
        // Frame index 0 becomes img0001.png.
        String sequence = String.format(Locale.ENGLISH, "%04d", exportFrameIndex + 1);
        String path = exportFolder.getPath();

        if (exportBitmap != null) {
            try {
                File imgFile = new File(path, "img" + sequence + ".png");
                imageOutputStream = new FileOutputStream(imgFile);
                exportBitmap.compress(Bitmap.CompressFormat.PNG, 100, imageOutputStream);
                exportBitmap.setHasAlpha(true);
                imageOutputStream.flush();
                imageOutputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                File source = new File(path, "img_blank.png");
                File newImgFile = new File(path, "img" + sequence + ".png");
                FileUtils.copyFile(source, newImgFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        logText("Saved img" + sequence);

        // Incremented only after the file is written, so the next LongOperation renders the
        // following time.
        exportFrameIndex++;

        if (exportFrameIndex < totalFrames) {
            new VideoStickersActivityy.LongOperation().execute("");
        } else {
            logText("All images saved!!!!!!!!!!!!!!!!!!!!!");
            saveFfmpeg();
        }
    }

    /**
     * Starts an export from a snapshot of the current stickers. With no stickers nothing happens,
     * and the user gets no message.
     */
    private void exportVideo() {
        exportStickers = new ArrayList<>(stickerView.getStickers());
        if(exportStickers.size() <= 0){
            return;
        }

        pauseVideo();

        // Fixed once per export, so resizing during export does not change frame scaling.
        widthScale = (float) stickerView.getWidth() / videoWidth;

        // At 30 fps, 10,500 ms gives 10,500 * 30 / 1000 = 315 frames.
        totalFrames = (int) (videoDurationMs * frameRate / 1000);

        logText("----------------------------------------");
        logText("Total Frames : " + totalFrames);

        exportFolder = videoProjectManager.createExportFolder(projectID);
        exportFolder.mkdirs();

        try {
            // An empty .nomedia file keeps media scanners from indexing the temporary frame
            // images.
            File mediaFile = new File(exportFolder.getAbsolutePath() + "/" + ".nomedia");
            mediaFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(exportFolder == null){
            showToast(getString(R.string.cannot_export));
            finish();
            return;
        }

        // The blank and watermark images must exist before the first frame is rendered, since
        // frames without stickers copy the blank.
        setUpBitmaps();
        showExportView();
        new VideoStickersActivityy.LongOperation().execute("");
    }

    /**
     * Shows export choices: the watermark can be turned off only with an active purchase, and
     * confirming starts the export.
     */
    private void showExportOptions() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_video_export);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button button = dialog.findViewById(R.id.btn_export_ok);
        final Spinner spinner = dialog.findViewById(R.id.spinner_quality);
        watermarkCheckBox = dialog.findViewById(R.id.watermark_checkbox);

        watermarkCheckBox.setChecked(watermarkEnabled);
        watermarkCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Without a purchase the box snaps back to checked, and the premium offer appears
                // only when the user tried to uncheck it.
                if (PremiumHelperUtils.hasActivePurchase()) {
                    watermarkEnabled = b;
                } else {
                    watermarkEnabled = true;
                    watermarkCheckBox.setChecked(true);

                    if (!b) {
                        PremiumHelperUtils.showPremiumOffering(VideoStickersActivityy.this, "watermark_checkbox");
                    }
                }
            }
        });

        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.item_spinner_text, new ArrayList(Arrays.asList(this.getResources().getStringArray(R.array.video_quality_array))));
        spinner.setAdapter(adapter);
        spinner.setSelection(0);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                exportVideo();
            }
        });

        // The on-screen watermark preview follows the final checkbox state whenever the dialog
        // closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (watermarkEnabled) {
                    watermarkView.setVisibility(View.VISIBLE);
                } else {
                    watermarkView.setVisibility(View.GONE);
                }
            }
        });

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * After confirmation, removes every sticker and saves the empty list, so the reset survives
     * reopening the project.
     */
    private void resetProject(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.project_reset_warning))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        stickerView.removeAllStickers();
                        saveStickersData();
                        showToast(getString(R.string.project_reset));
                    }

                })
                .setNegativeButton(getString(R.string.no), null);

        dialog.show();
    }

    private void showBackConfirmation() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.exit_warning_video))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }

                })
                .setNegativeButton(getString(R.string.no), null);

        dialog.show();
    }

    /**
     * Posts the toast to the main thread so it can be called from background work.
     */
    private void showToast(final String toast) {
        runOnUiThread(() -> showToastMessage(toast));
    }

    public void logText(String txt) {
    }

    private void showToastMessage(String msg) {
        Toast.makeText(this, "" + msg, Toast.LENGTH_LONG).show();
    }

    private void getAnimationData() {

    }

    private void toggleStickersLayout() {

        if (!expanded) {
            expandStickerLayout();
        } else {
            collapseStickersLayout();
        }
    }

    /**
     * Applies the picked color to the sticker that opened the picker, then redraws and saves.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        selectedSticker.getStickerProperties().setOverlayColor(color);
        stickerView.refresh();
        saveStickersData();
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    /**
     * Builds the stickers adapter from the "animations" array; a parse failure only logs and
     * leaves the list without an adapter.
     */
    private void unpackData(String data) {
        try {
            JSONObject object = new JSONObject(data);

            JSONArray stickersArray = object.getJSONArray("animations");

            stickersAdapter = new StickersAdapter(this, stickersArray);
            stickersRecyclerView.setAdapter(stickersAdapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shrinks the view to 60 percent over 150 ms; cancelScaleAnimation always starts from 0.6, so
     * the pair relies on this having run.
     */
    private void startScaleAnimation(View view) {
        ObjectAnimator animationX = ObjectAnimator.ofFloat(view, "scaleX", 1, 0.6f);
        ObjectAnimator animationY = ObjectAnimator.ofFloat(view, "scaleY", 1, 0.6f);
        animationX.setDuration(150);
        animationY.setDuration(150);
        animationX.setInterpolator(new DecelerateInterpolator());
        animationY.setInterpolator(new DecelerateInterpolator());
        animationX.start();
        animationY.start();
    }

    private void cancelScaleAnimation(View view) {
        ObjectAnimator animationX = ObjectAnimator.ofFloat(view, "scaleX", 0.6f, 1f);
        ObjectAnimator animationY = ObjectAnimator.ofFloat(view, "scaleY", 0.6f, 1f);
        animationX.setDuration(150);
        animationY.setDuration(150);
        animationX.setInterpolator(new OvershootInterpolator());
        animationY.setInterpolator(new OvershootInterpolator());
        animationX.start();
        animationY.start();
    }

    /**
     * Reporting single taps as handled lets onExpandHandleTouch tell a tap from a drag.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }

    /**
     * Selects the sticker the dialog acts on, then shows paste only if a color was copied and copy
     * only if the sticker has a nonzero overlay color.
     */
    public void openStickerSettings(Sticker curSticker) {
        selectedSticker = curSticker;
        setUpSettingsDialog();

        if (copiedOverlayColor == -1) {
            pasteColorButton.setVisibility(View.GONE);
        } else {
            pasteColorButton.setVisibility(View.VISIBLE);
        }

        if(curSticker.getStickerProperties().getOverlayColor() == 0){
            copyColorButton.setVisibility(View.GONE);
        } else {
            copyColorButton.setVisibility(View.VISIBLE);
        }

        settingsDialog.show();
    }

    /**
     * Playback is paused first so the frame the dialog's actions see stays fixed.
     */
    public void openProjectSettings() {
        pauseVideo();
        setUpProjectSettingsDialog();
        projectSettingsDialog.show();
    }

    /**
     * Stickers are unlocked only while paused, so they can be edited only when the frame is still.
     */
    private void pauseVideo() {
        playButton.setImageResource(R.drawable.ic_play);
        exoPlayer.setPlayWhenReady(false);
        stickerView.setLocked(false);
    }

    private void playVideo() {
        playButton.setImageResource(R.drawable.ic_pause);
        exoPlayer.setPlayWhenReady(true);
        stickerView.setLocked(true);
    }

    private void toggleVideoState() {
        if (exoPlayer.getPlayWhenReady()) {
            pauseVideo();
        } else {
            playVideo();
        }
    }

    @NotNull
    @Override
    public List<BannerContainerConfig> getBannersConfig() {
        return Collections.singletonList(new BannerContainerConfig(R.id.adContainer, AdHelper.getAdSize(this)));
    }

    /**
     * Restores saved sticker properties from JSON. Absent or empty data just closes the progress
     * dialog; otherwise missing animations are fetched before the stickers are rebuilt.
     */
    void loadStickersData(){

        Gson gson = new Gson();

        String data = videoProjectManager.getStickersData(projectID);
        stickerList = new ArrayList<>();

        if (data != null) {

            // Reset so restoring always starts from the first saved sticker.
            stickerIndex = 0;

            logText("Saved stickersList : " + data);
            savedStickerProperties = gson.fromJson(data, new TypeToken<List<StickerProperties>>() {}.getType());

            if(savedStickerProperties.size() > 0){
                checkProjectAnimations();
            } else {
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                logText("stickersList is null");
            }


        } else {

            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }

            logText("stickersList is null");
        }
    }

    /**
     * Lists each animation whose cache directory is missing, once per name and count because Pair
     * equality compares both values. Any missing animation is fetched first; handleMessage then
     * continues the restore.
     */
    private void checkProjectAnimations() {
        missingAnims = new ArrayList<>();

        for(int i = 0; i < savedStickerProperties.size(); i++){
            StickerProperties stickerProperties = savedStickerProperties.get(i);

            String animName = stickerProperties.getAnimName();
            int frames = stickerProperties.getTotalFrames() + 1;

            if(!animExists(animName)){
                final Pair<String, Integer> animPair = new Pair<>(animName, frames);

                if(!missingAnims.contains(animPair)){
                    missingAnims.add(animPair);
                }
            }
        }

        if (missingAnims.size() > 0) {
            downloadMissingAnims();
        } else {
            addNextStickerToList();
        }
    }

    /**
     * Loads one saved sticker at a time, starting the next from Picasso's callback so the
     * order is kept. The view receives the whole list only after the last one. The caller ensures
     * savedStickerProperties is not empty.
     */
    private void addNextStickerToList() {
        StickerProperties stickerProperties = savedStickerProperties.get(stickerIndex);

        // The first stored path serves as the drawable a restored sticker starts with;
        // updateStickers replaces it with the right frame.
        final File file = new File((String) stickerProperties.getAnimPathList().get(0));
                Picasso.get()
                .load(file)
                .into(tempImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Drawable drawable = tempImageView.getDrawable();
                        Sticker newSticker = new DrawableSticker(drawable);
                        newSticker.setStickerProperties(stickerProperties);

                        stickerList.add(newSticker);

                        loadNextStickerOrFinish();

                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        loadNextStickerOrFinish();
                    }
                });
    }

    /** Loads the next saved sticker, or hands the loaded ones to the view after the last. */
    private void loadNextStickerOrFinish() {
        stickerIndex++;
        if (stickerIndex < savedStickerProperties.size()) {
            addNextStickerToList();
        } else {
            stickerView.setStickers(stickerList);
            // Applies the current time at once so restored stickers show the right visibility,
            // frame and position without waiting for playback.
            updateStickers(exoPlayer.getCurrentPosition());

            logText("Saved Animations Loaded");

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Saves every sticker's properties in the view's current order, so layering is restored along
     * with timing, colors and per-frame matrices; each edit calls this.
     */
    void saveStickersData(){
        Gson gson = new Gson();
        List<Sticker> currentStickers = stickerView.getStickers();

        List<StickerProperties> stickerSettings = new ArrayList<>();
        for(int i = 0; i < currentStickers.size(); i++){
            stickerSettings.add(currentStickers.get(i).getStickerProperties());
        }

        String gsonData = gson.toJson(stickerSettings);
        videoProjectManager.saveStickersData(gsonData, projectID);
        logText("Project Saved : " + gsonData);
    }

}
