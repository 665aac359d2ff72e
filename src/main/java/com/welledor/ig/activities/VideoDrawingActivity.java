/*
 * Runs a frame-by-frame drawing editor over the still images of a video project. A background task
 * collects the numbered frame JPEGs, and a snapping horizontal strip plus a seek bar choose the
 * frame being edited. Each frame owns a list of drawn paths and a redo stack, held in the two
 * outer lists indexed by frame. list_current_paths and list_current_deleted_paths are working
 * copies for currentPosition: the editing methods write fresh copies back to the outer lists, and
 * loadFrame copies them out again. New strokes arrive through savePath, are serialized with Gson
 * through the project manager, and are rendered from the drawing view into a bitmap shown over the
 * frame image. Bottom sheets hold stroke settings and colors, a zoom layout wraps the canvas, and
 * playback runs in a separate activity whose result may open the exported video.
 */
package com.welledor.ig.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.welledor.ig.CustomPath;
import com.welledor.ig.R;
import com.welledor.ig.ScribblVideoPath;
import com.welledor.ig.SwipeToDeleteCallback;
import com.welledor.ig.Utils;
import com.welledor.ig.VideoProjectManager;
import com.welledor.ig.adapters.VideoFramesAdapter;
import com.welledor.ig.adapters.VideoLayersAdapter;
import com.welledor.ig.base.BaseActivity;
import com.welledor.ig.utils.PhUtils;
import com.welledor.ig.views.PreviewVideoPathView;
import com.welledor.ig.views.VideoDrawingView;
import com.welledor.ig.views.VideoFramesRecyclerView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.otaliastudios.zoom.ZoomEngine;
import com.otaliastudios.zoom.ZoomLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.telriro.premiumhelper.PremiumHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDrawingActivity extends BaseActivity implements ColorPickerDialogListener {
    Context context;
    String logTag = "VideoDrawingActivity";
    public Path previewPath;
    Picasso picasso;
    GradientDrawable toolColorBackground, viewColorBackground;
    ImageView selectedImage, selectedSpinnerImage, navLogo, navBack, navUndo, navRedo;
    ImageView settingsOutlineIcon, settingsFillIcon, layerOutlineIcon, layerFillIcon, eraserOutlineIcon, eraserFillIcon;
    ImageView gradientColorView1, gradientColorView2, colorPreviewView;
    public FrameLayout nav_path_settings, nav_layers, nav_eraser, full_drawing_view;
    LinearLayout toggleToolbarLayout, toolbarLayout, colorsBarLayout, resetViewLayout;
    public ImageView tool_undo, tool_redo, tool_path_settings, tool_eraser, tool_color, tool_confirm_polygon;
    public FrameLayout tool_path_type;
    public ImageView toggleToolbarImageView;
    FloatingActionButton playButton;
    LinearLayout stylusLayout;
    ZoomLayout zoomLayout;
    public FrameLayout frames_slider_holder;
    int totalFrames = 0;
    int fps;
    /**
     * Set to false whenever the zoom engine goes idle, so the first onUpdate of the next zoom or
     * pan gesture clears the drawing view once and then sets this flag to stop further clears
     * during that gesture.
     */
    public boolean refreshedOnce = false;
    /**
     * Stays false until the zoom engine has gone idle at least once. Before that, onUpdate clears
     * the drawing view only in polygon mode.
     */
    public boolean refreshedFirst = false;
    /**
     * Eraser mode; savePath stores it on each new path, and toggleEraser and disableEraser flip
     * it.
     */
    public boolean isEraser = false;
    /**
     * True while the user is dragging the frame strip. undoDrawing and redoDrawing do nothing
     * while it is set, so a path cannot be moved between stacks of a frame that is about to
     * change.
     */
    public boolean isScrolling = false;
    /**
     * Set to true by updateDrawing just before the drawing view is rendered into drawnBitmap.
     */
    public boolean allowDrawing = false;
    /**
     * Set to true by updateOnionView before the off-screen onion view is rendered into
     * onionBitmap.
     */
    public boolean onlyDrawOnion = false;
    /**
     * Bitmap of sv_width by sv_height holding the current frame's rendered paths. It is rebuilt by
     * updateDrawing and also written out as the frame's thumbnail by saveThumbData.
     */
    public Bitmap drawnBitmap;
    /**
     * Rendered output of onionView, shown in onionImageView under the live drawing.
     */
    public Bitmap onionBitmap;
    public ImageView drawingImageView, onionImageView;

    /**
     * drawingView is the on-screen canvas from the layout. onionView is built in code and never
     * attached, so it is only ever drawn by hand into onionBitmap.
     */
    VideoDrawingView drawingView, onionView;
    public Matrix drawingMatrix = new Matrix();
    DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Primary and secondary stroke colors. color2 is stored as a path's second color only while
     * the gradient switch is on; otherwise both stored colors equal color.
     */
    public int color, color2;
    /**
     * Index chosen in colorSpinner; it is only kept here and triggers a preview refresh.
     */
    public int color_style;
    /**
     * size is the stroke width from the seek bar, in the range 1 to 100. style is the index chosen
     * in styleSpinner. Both are copied onto each new path by savePath.
     */
    public int size, style;

    public CustomPath.PathType pathType = CustomPath.PathType.FREE_DRAW;

    /**
     * Working list of paths for the frame at currentPosition. It is replaced, not mutated in
     * place, whenever loadFrame switches frames.
     */
    public ArrayList<ScribblVideoPath> list_current_paths;
    /**
     * Paths of the frame before currentPosition. loadFrame fills it for any frame after the first
     * and empties it for frame 0.
     */
    public ArrayList<ScribblVideoPath> list_previous_paths;
    /**
     * Clipboard filled by the frame options Copy button and appended to a frame by pastePaths.
     */
    public ArrayList<ScribblVideoPath> list_copied_paths;
    /**
     * Redo stack for the current frame: undo pushes onto its end and redo pops from its end.
     */
    public ArrayList<ScribblVideoPath> list_current_deleted_paths;

    /**
     * One inner list per frame, indexed by frame position. list_all_paths is what savePaths
     * serializes. list_all_deleted_paths is rebuilt empty on each load, so redo history lasts only
     * for the session.
     */
    public ArrayList<ArrayList<ScribblVideoPath>> list_all_paths;
    public ArrayList<ArrayList<ScribblVideoPath>> list_all_deleted_paths;
    /**
     * Directory prefix from the project manager. Frame file names are appended to it directly, so
     * it is expected to end with a separator.
     */
    String projectPath;
    private ArrayList<String> list_images;

    VideoProjectManager projectManager;
    private ProgressDialog pd;
    BottomSheetDialog settingsDialog, colorGradientDialog;
    BottomSheetBehavior settingsBehavior;
    public CheckBox glow_checkbox, offset_checkbox, onion_checkbox;
    public SwitchCompat switch_gradient;
    VideoFramesAdapter framesAdapter;
    String projectId;
    /**
     * sv_width and sv_height are the project's drawing size in pixels and set the size of every
     * rendered bitmap and overlay view. screenWidth is the slide distance for the panel
     * animations.
     */
    public int sv_width, sv_height, screenHeight, screenWidth;
    /**
     * Zero-based frame index read from the intent extra when loading finishes.
     */
    int lastPosition = 0;

    Handler handler;
    Runnable hideSeekRunnable;
    VideoFramesRecyclerView framesRecyclerView;
    LinearLayoutManager framesLayoutManager;
    LinearSnapHelper snapHelper;
    SeekBar videoSeekBar;
    RecyclerView layersRecycler;
    View sizeView, pathSettingsView;
    SeekBar sizeSeekBar;
    Spinner styleSpinner, colorSpinner, pathTypeSpinner;
    Button resetButton;
    TextView sizeText;
    PreviewVideoPathView previewView;
    private RecyclerView.LayoutManager layoutManager;
    private VideoLayersAdapter mAdapter;
    Target bitmapTarget;
    public FrameLayout seek_layout;
    long videoDuration;

    /**
     * Offsets of the sv_width by sv_height drawing area inside sizeView, computed in
     * setDrawingImage and handed to the playback activity.
     */
    public int x_adjustment, y_adjustment;
    /**
     * Index of the frame being edited. Every write to the outer per-frame lists in this class goes
     * to this slot.
     */
    public int currentPosition = 0;
    /**
     * Frame requested by scrollTo. The next onScrolled call loads this frame instead of the one at
     * the strip's center.
     */
    public int tappedPosition = 0;

    /**
     * Parallel to pathTypeNames and to the spinner positions handled in setupPathTypeList, so
     * index 2 is both the circle icon and CIRCLE.
     */
    Integer[] pathTypeIcons = {R.drawable.ic_free_draw, R.drawable.ic_poly_line, R.drawable.ic_circle, R.drawable.ic_line};
    String[] pathTypeNames = {"Free Draw", "Poly Line", "Circle", "Line"};
    AlertDialog frameOptionsDialog;
    /**
     * Four recent colors, oldest at index 0. Picking one removes it and appends the color it
     * replaces, so the list stays at four entries.
     */
    ArrayList<Integer> colorPalette;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features and flags are set before super.onCreate and setContentView, because the
        // title feature cannot be requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT));
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_video_drawing);
        Utils.handleFullscreenInsets(this);
        context = VideoDrawingActivity.this;

        projectManager = new VideoProjectManager(this);

        displayMetrics.density = 120f;

        picasso = new Picasso.Builder(context).build();

        color = Color.YELLOW;
        color2 = Color.YELLOW;
        style = 0;
        color_style = 0;

        // Raw display size. screenWidth is used as the off-screen starting and ending X for the
        // toolbar and color bar slide animations.
        Display display = this.getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        screenWidth = displaySize.x;
        screenHeight = displaySize.y;

        // Empty lists so that nothing is null before loading finishes. loadSavedPaths may replace
        // list_all_paths with the stored JSON later in this method.
        list_current_paths = new ArrayList<>();
        list_previous_paths = new ArrayList<>();
        list_copied_paths = new ArrayList<>();
        list_all_paths = new ArrayList<>();
        list_all_deleted_paths = new ArrayList<>();
        list_current_deleted_paths = new ArrayList<>();

        // Starting palette of four colors. setUpColorBar shows index 3 on color_1 down to index 0
        // on color_4.
        colorPalette = new ArrayList<>();
        colorPalette.add(Color.parseColor("#f30c33"));
        colorPalette.add(Color.parseColor("#3ec155"));
        colorPalette.add(Color.parseColor("#0483fb"));
        colorPalette.add(Color.parseColor("#1fe0ce"));

        navLogo = findViewById(R.id.nav_logo);
        navBack = findViewById(R.id.nav_back);

        nav_path_settings = findViewById(R.id.nav_path_settings);
        nav_layers = findViewById(R.id.nav_layers);

        navUndo = findViewById(R.id.nav_undo);
        navRedo = findViewById(R.id.nav_redo);

        settingsOutlineIcon = findViewById(R.id.img_ps_outline);
        settingsFillIcon = findViewById(R.id.img_ps_fill);

        layerOutlineIcon = findViewById(R.id.img_layer_outline);
        layerFillIcon = findViewById(R.id.img_layer_fill);

        eraserFillIcon = findViewById(R.id.img_eraser_fill);
        eraserOutlineIcon = findViewById(R.id.img_eraser_outline);
        nav_eraser = findViewById(R.id.nav_eraser);


        playButton = findViewById(R.id.fab_play);
        full_drawing_view = findViewById(R.id.full_drawing_view);

        zoomLayout = findViewById(R.id.zoom_layout);
        drawingImageView = findViewById(R.id.drawingImageView);
        onionImageView = findViewById(R.id.onionImageView);


        toggleToolbarLayout = findViewById(R.id.toggleToolbarView);
        toolbarLayout = findViewById(R.id.toolbarView);

        colorsBarLayout = findViewById(R.id.colorsBar);

        tool_undo = findViewById(R.id.tool_undo);
        tool_redo = findViewById(R.id.tool_redo);

        tool_path_settings = findViewById(R.id.tool_path_settings);
        tool_eraser = findViewById(R.id.tool_eraser);
        tool_color = findViewById(R.id.tool_color);
        tool_path_type = findViewById(R.id.tool_path_type);
        tool_confirm_polygon = findViewById(R.id.tool_confirm_polygon);

        frames_slider_holder = findViewById(R.id.frames_slider_holder);

        color_1 = findViewById(R.id.color_1);
        color_2 = findViewById(R.id.color_2);
        color_3 = findViewById(R.id.color_3);
        color_4 = findViewById(R.id.color_4);
        color_more = findViewById(R.id.color_more);

        toggleToolbarLayout.setOnClickListener(view -> toggleToolBar());

        // Returning false leaves every touch unconsumed, so it reaches the views under the
        // rendered-drawing overlay.
        drawingImageView.setOnTouchListener((view, event) -> false);

        // The zoom engine listener keeps the live drawing view consistent with zooming. Updates
        // mark scaling and clear any in-progress stroke, and idle resets those flags and decides
        // whether the reset-zoom button should appear.
        zoomLayout.getEngine().addListener(new ZoomEngine.Listener() {
            @Override
            public void onIdle(@NotNull ZoomEngine engine) {
                refreshedOnce = false;
                refreshedFirst = true;
                drawingView.scaling = false;
                drawingView.isPressed = false;

                // Both branches clear the drawing. In polygon mode the view's polygon touch state
                // is also released, after resetZoom fixed it before zooming back.
                if (pathType == CustomPath.PathType.POLYGON) {
                    drawingView.clearDrawing();
                    drawingView.setPolygonTouchFixed(false);
                } else {
                    drawingView.clearDrawing();
                }

                // The zoom is rounded to three decimals with HALF_EVEN to hide float noise. For
                // example 1.0004 formats as "1" and keeps the reset button hidden, while 1.0006
                // formats as "1.001" and shows it.
                DecimalFormat df2 = new DecimalFormat("#.###");
                df2.setRoundingMode(RoundingMode.HALF_EVEN);
                double zmlvl = engine.getZoom();

                try {
                    float zoomLevel = Float.parseFloat(df2.format(zmlvl));

                    if (zoomLevel != 1) {
                        showResetView();
                    }
                } catch (NumberFormatException e) {
                    showResetView();
                    e.printStackTrace();
                }
            }

            @Override
            public void onUpdate(@NotNull ZoomEngine engine, @NotNull Matrix matrix) {
                // Fires when the engine updates: either changes zoom level, or pans.
                if (!refreshedOnce) {

                    // After the first idle, the first update of a new gesture clears the drawing
                    // view exactly once, because refreshedOnce then blocks further clears until
                    // the next idle.
                    if (refreshedFirst) {
                        logText("zoom_layout NOT REFRESHED");
                        drawingView.clearDrawing();
                        refreshedOnce = true;
                    } else {
                        if (pathType == CustomPath.PathType.POLYGON) {
                            drawingView.clearDrawing();
                        }
                    }

                }

                // Any zoom other than exactly 1 marks the drawing view as scaling. resetZoom and
                // startPolyDrawing do nothing while this flag is set.
                if (engine.getZoom() != 1) {
                    drawingView.scaling = true;

                }

            }
        });

        // Cancelable progress dialog shown for one second. Afterwards the toolbar is toggled,
        // which opens it if it is not showing, and the scaling flag is cleared.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.working));
        dialog.setCancelable(true);
        dialog.show();

        zoomLayout.postDelayed(() -> {
            dialog.dismiss();
            toggleToolBar();
            drawingView.scaling = false;
        }, 1000);

        // The delayed runnable above reads drawingView only when it fires, a second after
        // onCreate, by which point this assignment has run.
        drawingView = (VideoDrawingView) findViewById(R.id.drawingView);

        onionView = new VideoDrawingView(context, null);

        // Installs the shared press-scale touch listener on the nav and tool buttons, so it must
        // run after those views are looked up.
        setUpPressAnimations();

        navUndo.setOnClickListener(view -> undoDrawing());

        playButton.setOnClickListener(view -> playAnimation());

        navRedo.setOnClickListener(view -> redoDrawing());

        // A long press on undo or eraser asks to clear the whole frame. Returning false leaves the
        // long press unconsumed, so normal click handling may still run on release.
        tool_undo.setOnLongClickListener(view -> {
            clearCanvas();
            return false;
        });

        tool_eraser.setOnLongClickListener(view -> {
            clearCanvas();
            return false;
        });
        // The visible path-type button only forwards the click to the spinner, which opens the
        // dropdown.
        tool_path_type.setOnClickListener(view -> pathTypeSpinner.performClick());

        resetViewLayout = findViewById(R.id.resetView);

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // The settings layout is inflated without a parent so that setupSettingsSheet can make it
        // the bottom sheet's content. Its child views are looked up from this view, not from the
        // activity.
        pathSettingsView = layoutInflater.inflate(R.layout.layout_video_path_settings, null);

        offset_checkbox = pathSettingsView.findViewById(R.id.offset_checkbox);
        glow_checkbox = pathSettingsView.findViewById(R.id.glow_checkbox);
        onion_checkbox = pathSettingsView.findViewById(R.id.onion_checkbox);

        previewView = pathSettingsView.findViewById(R.id.previewVideoPathView);
        sizeText = pathSettingsView.findViewById(R.id.txt_size);

        toggleToolbarImageView = findViewById(R.id.toggleToolbarImageView);


        resetViewLayout.setVisibility(View.GONE);

        layersRecycler = findViewById(R.id.layers_recycler_view);
        layersRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        layersRecycler.setLayoutManager(layoutManager);

        colorPreviewView = pathSettingsView.findViewById(R.id.view_color);
        sizeSeekBar = pathSettingsView.findViewById(R.id.seekbar_size);
        styleSpinner = pathSettingsView.findViewById(R.id.spinner_style);
        colorSpinner = pathSettingsView.findViewById(R.id.spinner_color);
        resetButton = pathSettingsView.findViewById(R.id.btn_reset);
        stylusLayout = pathSettingsView.findViewById(R.id.get_stylus_view);
        stylusLayout.setVisibility(View.GONE);

        pathTypeSpinner = findViewById(R.id.spinner_path_type);

        // Must follow the inflation and lookups above, because the sheet takes pathSettingsView as
        // its content.
        setupSettingsSheet();

        // Creating adapter for styleSpinner
        ArrayAdapter<String> styleSpinnerArrayAdapter = new ArrayAdapter<>(this,
                R.layout.item_spinner_text, new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.video_style_array))));

        styleSpinner.setAdapter(styleSpinnerArrayAdapter);

        // Creating adapter for colorSpinner
        ArrayAdapter<String> colorSpinnerArrayAdapter = new ArrayAdapter<>(this,
                R.layout.item_spinner_text, new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.color_array))));

        colorSpinner.setAdapter(colorSpinnerArrayAdapter);

        setupPathTypeList();
        // Spinner styleSpinner item select listener
        styleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View arg1, int position, long id) {
                // The spinner position is used directly as the style index stored on new paths.
                style = position;
                updatePreview();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Spinner colorSpinner item select listener
        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View arg1, int position, long id) {
                color_style = position;
                updatePreview();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The size slider runs from 0 to 100 and starts at 15. A user drag to 0 is pushed back to
        // 1, so size stays at least 1.
        sizeSeekBar.incrementProgressBy(1);
        sizeSeekBar.setMax(100);
        sizeSeekBar.setProgress(15);
        size = sizeSeekBar.getProgress();
        sizeText.setText("" + size);
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user changes are handled. The setProgress(1) below re-enters this listener
                // with fromUser false, so it does not recurse or update twice.
                if (fromUser) {
                    if (progress == 0) {
                        seekBar.setProgress(1);
                        size = 1;
                    } else {
                        size = progress;
                    }

                    updatePreview();
                    sizeText.setText("" + size);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar p1) {
                // Do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar p1) {
                // Do nothing
            }
        });
        glow_checkbox.setOnCheckedChangeListener((compoundButton, b) -> updatePreview());
        // Must run before updateToolBarColor, which reads switch_gradient, and that switch is only
        // looked up inside setupColorSheet.
        setupColorSheet();
        updateToolBarColor();
        // Both the color preview in the settings sheet and the palette's more button open the
        // gradient color sheet.
        View.OnClickListener colorClickListener = view -> showColorSheet();
        colorPreviewView.setOnClickListener(colorClickListener);
        color_more.setOnClickListener(colorClickListener);

        resetViewLayout.setOnClickListener(view -> resetZoom());
        tool_confirm_polygon.setOnClickListener(view -> confirmPolygon());
        resetButton.setOnClickListener(view -> resetProject());

        seek_layout = findViewById(R.id.seek_layout);


        // Created on the UI thread, so the posted hide runnable runs there and may touch views.
        handler = new Handler();

        // Hides the seek bar once showSeekBar's delay runs out, but not while the user is still
        // dragging it.
        hideSeekRunnable = () -> {
            if (!seekTracking) {
                hideSeekBar();
            }
        };

        selectedImage = findViewById(R.id.img_selected);
        // Matrix scale type so the frame image is drawn at its own pixel size, without fitting or
        // centering.
        selectedImage.setScaleType(ImageView.ScaleType.MATRIX);

        // Picasso holds a Target only weakly, so this one is kept in a field to stay alive until
        // the frame bitmap arrives. A failed load leaves the previous image in place.
        bitmapTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                selectedImage.setImageBitmap(bitmap);
                // Each loaded frame re-sizes the overlay views and re-renders the onion and
                // drawing bitmaps.
                setDrawingImage();
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        navBack.setOnClickListener(view -> goBack());

        nav_path_settings.setOnClickListener(view -> toggleSettings());

        nav_eraser.setOnClickListener(view -> toggleEraser());

        nav_layers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        Intent intent = getIntent();
        // projectId keys every project manager call: the frames path, size, saved paths, video
        // data and thumbnails.
        projectId = intent.getStringExtra("projectID");

        projectPath = projectManager.getProjectPath(projectId);
        logText("Video path : " + projectPath);

        // The project's stored width and height become the pixel size of the drawing bitmaps and
        // of the image and overlay views.
        sv_width = projectManager.getProjectWidth(projectId);
        sv_height = projectManager.getProjectHeight(projectId);

        framesRecyclerView = findViewById(R.id.frames_recycler_view);

        videoSeekBar = findViewById(R.id.video_seekbar);
        videoSeekBar.setIndeterminate(false);
        // Multiplying the progress track by transparent hides it, leaving only the thumb visible
        // over the frame strip.
        videoSeekBar.getProgressDrawable().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
        videoSeekBar.setEnabled(true);

        // Non-cancelable dialog shown by loadImages and dismissed in onPostExecute.
        pd = new ProgressDialog(this);
        pd.setMessage("Working...");
        pd.setCancelable(false);

        list_images = new ArrayList<>();

        // Must run before loadImages: the background task reads hasSavedPaths to decide whether to
        // append an empty path list for each frame.
        loadSavedPaths();

        loadImages();
    }

    /**
     * Handles the color picker's result. A color not already in the palette evicts the oldest
     * entry, index 0, and the current primary color is appended. For example, palette [a,b,c,d]
     * with color e and pick f gives [b,c,d,e]. colorTarget then decides whether f becomes color or
     * color2.
     */
    @Override
    public void onColorSelected(int dialogId, @ColorInt int color) {
        if (!colorPalette.contains(color)) {
            colorPalette.remove(0);
            colorPalette.add(this.color);
        }

        if (colorTarget == 1) {
            this.color = color;
            gradientColorView1.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        } else if (colorTarget == 2) {
            color2 = color;
            gradientColorView2.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }

        updateToolBarColor();

        // The stroke preview is only redrawn if the settings sheet is open.
        if (settingsDialog.isShowing()) {
            updatePreview();
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }

    /**
     * Collects the frame images off the UI thread, then sets up timing and the frame strip on the
     * UI thread.
     */
    private class LoadImagesOperation extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            // Collects the numbered frame images until the first missing one
            int counter = 0;

            // Probes img0001.jpg, img0002.jpg and so on, with a four-digit zero-padded counter,
            // and stops at the first missing file. If img0003 is absent, only two frames load even
            // when later files exist.
            while (true) {
                try {
                    String path = projectPath + "img" + String.format(Locale.ENGLISH, "%04d", ++counter) + ".jpg";

                    if (new File(path).exists()) {
                        totalFrames = counter;
                        list_images.add(path);

                        // With saved JSON loaded, list_all_paths already has one entry per frame,
                        // so empty lists are added only for a new project. The redo stacks are
                        // always built empty.
                        if (!hasSavedPaths) {
                            list_all_paths.add(new ArrayList<>());
                        }

                        list_all_deleted_paths.add(new ArrayList<>());
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }

            return "";
        }

        /**
         * Runs on the UI thread once all frames are found.
         */
        @Override
        protected void onPostExecute(String result) {
            pd.dismiss();

            JSONObject videoData = projectManager.getVideoData(projectId);

            // Without stored video data, fps is derived from the source duration and saved with
            // the source resolution, so later opens take the JSON branch.
            if (videoData == null) {
                logText("Data from video meta data");

                videoDuration = projectManager.getVideoDuration(projectId);
                // A duration of 0 cannot yield an fps, so the project is closed with a message.
                if (videoDuration == 0) {
                    showLongToast("There was an error opening this project, please try again!");
                    finishAfterTransition();
                } else {
                    // fps is frames per second of duration, rounded up. For example, 90 frames
                    // over 3000 ms gives 30, and 91 frames gives ceil(30.33) = 31.
                    fps = (int) Math.ceil(totalFrames * 1000F / videoDuration);

                    // The resolution string is split on a comma into width and height.
                    String[] resolution = projectManager.getSourceVideoResolution(projectId).split(",");

                    projectManager.setVideoData(projectId, fps, Integer.parseInt(resolution[0]), Integer.parseInt(resolution[1]), videoDuration);
                }
            } else {
                logText("Data from JSON");
                try {
                    videoDuration = videoData.getLong("videoDuration");
                    fps = (int) Math.ceil(totalFrames * 1000F / videoDuration);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The extra is one-based with a default of 1, so a missing extra gives index 0.
            lastPosition = getIntent().getIntExtra("lastPosition", 1) - 1;

            setUpFramesAdapter();

            // Loads frame 0 and scrolls the strip to it. scrollTo also sets the flags that make
            // the first onScrolled load frame 0 again.
            loadFrame(0);

            scrollTo(0);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    @Override
    public void backPressed() {
        goBack();
    }

    /**
     * Builds the stroke-settings bottom sheet once. Expanded, with no peek height and no dragging,
     * it opens fully and can only be closed in code or by a tap outside. Either way, the dismiss
     * listener runs the closing work that re-renders the drawing.
     */
    void setupSettingsSheet() {
        settingsDialog = new BottomSheetDialog(this, R.style.SheetDialogFullscreen);
        settingsDialog.setContentView(pathSettingsView);
        settingsDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        FrameLayout bottomSheet = settingsDialog.findViewById(R.id.design_bottom_sheet);

        settingsBehavior = BottomSheetBehavior.from(bottomSheet);

        settingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setupClosePathSettings();
            }
        });

        settingsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        settingsBehavior.setPeekHeight(0);
        settingsBehavior.setDraggable(false);
    }

    boolean isPlaying = false;

    /**
     * Starts the playback activity with the project's geometry, frame count, drawing offsets,
     * current frame and fps. Request code 14 is checked in onActivityResult, and the zero
     * transition makes the switch instant.
     */
    private void playAnimation() {
        Intent intent = new Intent(this, VideoAnimationActivity.class);
        intent.putExtra("projectID", projectId);
        intent.putExtra("sv_width", sv_width);
        intent.putExtra("sv_height", sv_height);
        intent.putExtra("projectID", projectId);
        intent.putExtra("totalFrames", totalFrames);

        intent.putExtra("x_adjustment", x_adjustment);
        intent.putExtra("y_adjustment", y_adjustment);

        intent.putExtra("frameNumber", currentPosition);
        intent.putExtra("fps", fps);
        startActivityForResult(intent, 14);
        overridePendingTransition(0, 0);
    }

    /**
     * Back closes the settings sheet first, then the layers panel, and only asks to leave when
     * neither is open.
     */
    private void goBack() {
        if (settingsDialog.isShowing()) {
            toggleSettings();
        } else if (layersRecycler.isShown()) {
            hideLayers();
        } else {
            showBackConfirmation();
        }
    }

    /**
     * Opens an external link in a viewer app and closes the settings sheet.
     */
    public void getStylusClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://stylus.example/stylus"));
        startActivity(intent);
        toggleSettings();
    }

    public void hideLayers() {
        if (layersRecycler.isShown()) {
            animateHideFill(layerOutlineIcon, layerFillIcon);
            animateClosePanel(layersRecycler, 0);
        }
    }

    /**
     * Cancels a pending showRect through rectShowing, brings the layers list back and removes the
     * highlight from the drawing view.
     */
    public void hideRect() {
        rectShowing = false;
        layersRecycler.setVisibility(View.VISIBLE);
        drawingView.hideRect();
    }


    /**
     * Spinner adapter that shows only an icon, taken from pathTypeIcons by position, in both the
     * closed spinner and its dropdown. The names array only sets the item count. convertView is
     * not reused, so each call inflates a new row.
     */
    public class SpinnerImagesAdapter extends ArrayAdapter {

        public SpinnerImagesAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, parent);
        }

        public View getCustomView(int position, ViewGroup parent) {
            // Inflating the layout for the custom Layout
            View view = getLayoutInflater().inflate(R.layout.item_spinner_image, parent, false);

            ImageView spinnerImage = view.findViewById(R.id.img_spinner);
            spinnerImage.setImageResource(pathTypeIcons[position]);

            return view;
        }
    }

    /**
     * Builds the path-type adapter only once and maps spinner positions to path types. Position 1,
     * labelled Poly Line, selects POLYGON. The chosen icon is copied to the separate image shown
     * on the toolbar button.
     */
    private void setupPathTypeList() {

        if (pathTypeAdapter == null) {
            selectedSpinnerImage = findViewById(R.id.img_selected_spinner_item);

            pathTypeAdapter = new SpinnerImagesAdapter(context, R.layout.item_spinner_image,
                    pathTypeNames
            );
        }

        pathTypeSpinner.setAdapter(pathTypeAdapter);

        pathTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View arg1, int position, long id) {

                logText("onItemSelected : " + position);
                selectedSpinnerImage.setImageResource(pathTypeIcons[position]);

                switch (position) {
                    case 0:
                        pathType = CustomPath.PathType.FREE_DRAW;
                        break;
                    case 1:
                        pathType = CustomPath.PathType.POLYGON;
                        break;
                    case 2:
                        pathType = CustomPath.PathType.CIRCLE;
                        break;
                    case 3:
                        pathType = CustomPath.PathType.LINE;
                        break;
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
    }


    SpinnerImagesAdapter pathTypeAdapter;
    int frameItemOffset;

    View.OnTouchListener pressTouchListener;
    boolean isPressing = false;

    /**
     * Press feedback shared by the buttons: shrink to 0.6 on touch down and spring back on up or
     * on any move. It returns false so clicks and long clicks still reach the views.
     */
    private void setUpPressAnimations() {

        pressTouchListener = (v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startScaleAnimation(v);
                    break;
                case MotionEvent.ACTION_UP:
                    cancelScaleAnimation(v);

                    if (!isPressing) {
                        isPressing = false;
                    } else {
                        isPressing = false;
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    cancelScaleAnimation(v);
                    isPressing = true;
                    break;
            }

            return false;
        };

        navUndo.setOnTouchListener(pressTouchListener);
        navRedo.setOnTouchListener(pressTouchListener);
        nav_eraser.setOnTouchListener(pressTouchListener);

        tool_undo.setOnTouchListener(pressTouchListener);
        tool_redo.setOnTouchListener(pressTouchListener);

        tool_eraser.setOnTouchListener(pressTouchListener);
        tool_path_settings.setOnTouchListener(pressTouchListener);

        tool_color.setOnTouchListener(pressTouchListener);
        tool_path_type.setOnTouchListener(pressTouchListener);

        toggleToolbarLayout.setOnTouchListener(pressTouchListener);
        tool_confirm_polygon.setOnTouchListener(pressTouchListener);
    }

    /**
     * Shrinks both axes from 1.0 to 0.6 over 150 ms with deceleration.
     */
    private void startScaleAnimation(View view) {
        ensureAnimatorDurationScale();
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.6f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.6f);
        animatorX.setDuration(150);
        animatorY.setDuration(150);

        animatorX.setInterpolator(new DecelerateInterpolator());
        animatorY.setInterpolator(new DecelerateInterpolator());

        animatorX.start();
        animatorY.start();
    }

    /**
     * Restores both axes from 0.6 to 1.0 over 150 ms. The overshoot interpolator gives a small
     * bounce past 1.0.
     */
    private void cancelScaleAnimation(View view) {
        ensureAnimatorDurationScale();
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, "scaleX", 0.6f, 1.0f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, "scaleY", 0.6f, 1.0f);
        animatorX.setDuration(150);
        animatorY.setDuration(150);

        animatorX.setInterpolator(new OvershootInterpolator());
        animatorY.setInterpolator(new OvershootInterpolator());

        animatorX.start();
        animatorY.start();
    }


    /**
     * Pops a view in by growing it from scale 0 to 1. A hidden view is first set to scale 0 so it
     * does not flash at full size. It stays unclickable until the animation ends.
     */
    private void animateShow(View view, long delay) {
        ensureAnimatorDurationScale();
        if (!view.isShown()) {
            view.animate().scaleY(0).scaleX(0).setDuration(0);
        }

        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, "scaleY", 0.0f, 1.0f);
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, "scaleX", 0.0f, 1.0f);
        set.setDuration(150);
        set.setStartDelay(delay);
        set.playTogether(animatorX, animatorY);
        set.setInterpolator(new OvershootInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                view.setVisibility(View.VISIBLE);
                view.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                view.setClickable(true);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        set.start();
    }

    /**
     * Shrinks a view to scale 0 and only then sets it GONE. It is unclickable during the shrink,
     * and clickability is restored for the next time it is shown.
     */
    private void animateHide(View view, long delay) {

        ensureAnimatorDurationScale();
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.0f);
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.0f);
        set.setDuration(150);
        set.setStartDelay(delay);
        set.playTogether(animatorX, animatorY);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                view.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                view.setVisibility(View.GONE);
                view.setClickable(true);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        set.start();
    }

    /**
     * Slides a panel in from one screen width to the left. The end callback refreshes the stroke
     * preview, which builds its path the first time the preview has a non-zero size.
     */
    private void animateOpenPanel(View view, long delay) {

        ensureAnimatorDurationScale();
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", -screenWidth, 0);
        set.setDuration(150);
        set.setStartDelay(delay);
        set.play(animator);
        set.setInterpolator(new FastOutSlowInInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                updatePreview();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        set.start();
    }

    /**
     * Slides a panel out to the left and sets it GONE when the slide ends, so isShown reports
     * false only after the animation.
     */
    private void animateClosePanel(View view, long delay) {

        ensureAnimatorDurationScale();
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", 0, -screenWidth);
        set.setDuration(150);
        set.setStartDelay(delay);
        set.play(animator);
        set.setInterpolator(new FastOutSlowInInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        set.start();
    }

    /**
     * Swaps an outline icon (view1) for its filled version (view2) by shrinking one while growing
     * the other, to mark a panel as open.
     */
    private void animateShowFill(View view1, View view2) {
        ensureAnimatorDurationScale();
        if (!view2.isShown()) {
            view2.animate().scaleY(0).scaleX(0).setDuration(0);
        }

        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animatorYOut = ObjectAnimator.ofFloat(view1, "scaleY", 1.0f, 0.0f);
        ObjectAnimator animatorXOut = ObjectAnimator.ofFloat(view1, "scaleX", 1.0f, 0.0f);

        ObjectAnimator animatorYIn = ObjectAnimator.ofFloat(view2, "scaleY", 0.0f, 1.0f);
        ObjectAnimator animatorXIn = ObjectAnimator.ofFloat(view2, "scaleX", 0.0f, 1.0f);

        set.setDuration(150);

        set.playTogether(animatorXIn, animatorXOut, animatorYIn, animatorYOut);

        set.setInterpolator(new OvershootInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                view2.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                view1.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        set.start();
    }

    /**
     * Reverses animateShowFill: view1, the outline, grows back and view2, the fill, shrinks and
     * ends GONE.
     */
    private void animateHideFill(View view1, View view2) {
        ensureAnimatorDurationScale();
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animatorYOut = ObjectAnimator.ofFloat(view1, "scaleY", 0.0f, 1.0f);
        ObjectAnimator animatorXOut = ObjectAnimator.ofFloat(view1, "scaleX", 0.0f, 1.0f);

        ObjectAnimator animatorYIn = ObjectAnimator.ofFloat(view2, "scaleY", 1.0f, 0.0f);
        ObjectAnimator animatorXIn = ObjectAnimator.ofFloat(view2, "scaleX", 1.0f, 0.0f);

        set.setDuration(150);

        set.playTogether(animatorXIn, animatorXOut, animatorYIn, animatorYOut);

        set.setInterpolator(new OvershootInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                view1.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                view2.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        set.start();
    }

    public ImageView color_1, color_2, color_3, color_4, color_more;

    /**
     * The old filters are cleared and the current palette is applied in reverse, so color_1 shows
     * the newest entry, index 3.
     */
    private void setUpColorBar() {
        color_1.setColorFilter(null);
        color_2.setColorFilter(null);
        color_3.setColorFilter(null);
        color_4.setColorFilter(null);

        color_1.setColorFilter(colorPalette.get(3), PorterDuff.Mode.MULTIPLY);
        color_2.setColorFilter(colorPalette.get(2), PorterDuff.Mode.MULTIPLY);
        color_3.setColorFilter(colorPalette.get(1), PorterDuff.Mode.MULTIPLY);
        color_4.setColorFilter(colorPalette.get(0), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Swaps the chosen swatch with the current color. For example, with palette [a,b,c,d] and
     * color e, tapping color_2 takes c, leaving [a,b,d,e] with color c. The palette stays at four
     * entries, and the color bar closes afterwards.
     */
    public void onColorClick(View view) {
        int id = view.getId();

        int newColor = this.color;

        switch (id) {
            case R.id.color_1:
                newColor = colorPalette.get(3);
                colorPalette.remove(3);
                break;
            case R.id.color_2:
                newColor = colorPalette.get(2);
                colorPalette.remove(2);
                break;
            case R.id.color_3:
                newColor = colorPalette.get(1);
                colorPalette.remove(1);
                break;
            case R.id.color_4:
                newColor = colorPalette.get(0);
                colorPalette.remove(0);
                break;

        }

        colorPalette.add(this.color);
        this.color = newColor;

        updateToolBarColor();
        toggleColorBar();
    }

    /**
     * Builds the two-color sheet. The swatch views are looked up once, and each sets colorTarget
     * before opening the picker so onColorSelected knows which color to replace. Closing the sheet
     * reopens settings if showColorSheet closed them to make room.
     */
    void setupColorSheet() {
        colorGradientDialog = new BottomSheetDialog(this, R.style.SheetDialogFullscreen);
        colorGradientDialog.setContentView(R.layout.dialog_color_gradient);
        colorGradientDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        FrameLayout bottomSheet = colorGradientDialog.findViewById(R.id.design_bottom_sheet);

        if (gradientColorView1 == null) {
            gradientColorView1 = colorGradientDialog.findViewById(R.id.view_color_1);
            gradientColorView1.setOnClickListener(view -> {
                colorTarget = 1;
                ColorPickerDialog.newBuilder()
                        .setColor(color)
                        .setShowAlphaSlider(true)
                        .show(VideoDrawingActivity.this);
            });

            gradientColorView1.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

            gradientColorView1.setOnTouchListener(pressTouchListener);
        }

        if (gradientColorView2 == null) {
            gradientColorView2 = colorGradientDialog.findViewById(R.id.view_color_2);
            gradientColorView2.setOnClickListener(view -> {
                colorTarget = 2;
                ColorPickerDialog.newBuilder()
                        .setColor(color2)
                        .setShowAlphaSlider(true)
                        .show(VideoDrawingActivity.this);
            });
            gradientColorView2.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

            gradientColorView2.setOnTouchListener(pressTouchListener);
        }

        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

        colorGradientDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface arg0) {
                // Settings are reopened at most once per color-sheet visit, because the flag is
                // reset here.
                if (reopenSettings == 1) {
                    reopenSettings = 0;
                    toggleSettings();
                }
            }
        });

        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.setPeekHeight(0);
        bottomSheetBehavior.setDraggable(false);

        // Toggling the gradient switch only repaints the swatches; new paths read the switch in
        // savePath.
        switch_gradient = colorGradientDialog.findViewById(R.id.switch_gradient);
        switch_gradient.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateToolBarColor();
            }
        });
    }

    /**
     * The two sheets are not shown together: an open settings sheet is closed and flagged to
     * reopen when the color sheet is dismissed.
     */
    void showColorSheet() {
        if (settingsDialog != null && settingsDialog.isShowing()) {
            reopenSettings = 1;
            toggleSettings();
        }
        colorGradientDialog.show();
    }

    int reopenSettings = 0;

    /**
     * Paints the toolbar button and the settings preview with a two-stop gradient, which is a
     * solid color when both stops match. Both backgrounds must be GradientDrawable instances for
     * the cast to succeed, and they are cached after the first call.
     */
    private void updateToolBarColor() {

        int colorsArray[] = new int[2];

        if (switch_gradient.isChecked()) {
            colorsArray[0] = color;
            colorsArray[1] = color2;
        } else {
            colorsArray[0] = color;
            colorsArray[1] = color;
        }

        if (toolColorBackground == null) {
            toolColorBackground = (GradientDrawable) tool_color.getBackground();
        }

        toolColorBackground.setColors(colorsArray);


        if (viewColorBackground == null) {
            viewColorBackground = (GradientDrawable) colorPreviewView.getBackground();
        }

        viewColorBackground.setColors(colorsArray);


        tool_color.invalidate();
        colorPreviewView.invalidate();
    }

    private void confirmPolygon() {
        drawingView.confirmPolygon();
    }

    /**
     * Appends the clipboard to the current frame and clears its redo stack. The pasted entries are
     * the same ScribblVideoPath objects held by the clipboard and by the source frame.
     */
    private void pastePaths() {
        list_current_paths.addAll(list_copied_paths);

        list_current_deleted_paths.clear();
        list_all_paths.set(currentPosition, new ArrayList<>(list_current_paths));
        list_all_deleted_paths.set(currentPosition, new ArrayList<>(list_current_deleted_paths));

        refreshNavButtons();
        refreshDrawingView();
        saveAndRefreshFrames();
    }

    /**
     * After confirmation, empties all path lists and rebuilds one empty list per frame. It then
     * clears stored paths and thumbnails and rebinds the strip at frame 0. loadSavedPaths runs
     * after clearData, so it replaces the fresh lists only if the manager still returns saved
     * JSON.
     */
    private void resetProject() {
        toggleSettings();
        hideLayers();

        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.project_reset_warning))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                list_current_deleted_paths.clear();
                                list_current_paths.clear();

                                list_all_paths.clear();
                                list_copied_paths.clear();
                                list_all_deleted_paths.clear();

                                list_previous_paths.clear();

                                list_current_paths = new ArrayList<>();
                                list_previous_paths = new ArrayList<>();
                                list_copied_paths = new ArrayList<>();

                                list_all_paths = new ArrayList<>();
                                list_all_deleted_paths = new ArrayList<>();
                                list_current_deleted_paths = new ArrayList<>();

                                for (int i = 0; i < totalFrames; i++) {
                                    list_all_paths.add(new ArrayList<>());
                                    list_all_deleted_paths.add(new ArrayList<>());
                                }

                                currentPosition = 0;
                                scrollTo(0);
                                projectManager.clearData(projectId);

                                projectManager.clearThumbData(projectId);

                                loadSavedPaths();

                                refreshNavButtons();

                                setUpFramesAdapter();
                                drawingView.clearDrawing();
                                refreshDrawingView();
                                resetZoom();

                                saveThumbData();
                                showToast(getString(R.string.project_reset));
                            }
                        })
                .setNegativeButton(getString(R.string.no), null).show();

    }

    private void showBackConfirmation() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.exit_warning_video))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finishAfterTransition();
                            }
                        })
                .setNegativeButton(getString(R.string.no), null).show();
    }

    /**
     * Ignored while a zoom is in progress. The polygon touch state is fixed before animating back
     * to zoom 1, and the zoom listener's onIdle releases it afterwards.
     */
    private void resetZoom() {
        if (drawingView.scaling) {
            return;
        }

        drawingView.setPolygonTouchFixed(true);
        zoomLayout.zoomTo(1, true);
        resetViewLayout.setVisibility(View.GONE);
    }

    /**
     * Clears the previous adapter's sx and sy before replacing it with an adapter over the current
     * frame's list, then attaches swipe-to-delete.
     */
    private void setLayersList() {
        if (mAdapter != null) {
            mAdapter.sx = 0.0f;
            mAdapter.sy = 0.0f;
        }

        mAdapter = new VideoLayersAdapter(context, list_current_paths, sv_width, sv_height);
        layersRecycler.setAdapter(mAdapter);

        enableSwipeToDeleteAndUndo();
    }

    private void enableSwipeToDeleteAndUndo() {

        // A swipe in either direction removes the path at that row through removeFromList, so it
        // goes to the redo stack like an undo.
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this, 0) {
            @Override
            public void onSwiped(@NotNull RecyclerView.ViewHolder viewHolder, int direction) {
                final int position = viewHolder.getAdapterPosition();
                removeFromList(position);
            }
        };

        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(layersRecycler);

    }

    /**
     * Moves the path at position onto the redo stack and writes both lists back into the frame's
     * slots. When the frame becomes empty, undo and eraser hide and eraser mode turns off. The
     * JSON, the strip cell and the thumbnail are refreshed, with the thumbnail taken from the
     * bitmap rebuilt by refreshDrawingView.
     */
    private void removeFromList(int position) {
        list_current_deleted_paths.add(list_current_paths.get(position));
        list_current_paths.remove(position);

        list_all_paths.set(currentPosition, new ArrayList<>(list_current_paths));
        list_all_deleted_paths.set(currentPosition, new ArrayList<>(list_current_deleted_paths));

        refreshDrawingView();

        if (list_current_paths.size() <= 0) {
            animateHide(navUndo, 0);
            disableEraser();
            animateHide(nav_eraser, 0);
            hideLayers();
        }

        if (!navRedo.isShown()) {
            animateShow(navRedo, 0);
        }

        saveAndRefreshFrames();
        saveThumbData();
    }

    /**
     * Sets each nav button's visibility from the current frame's list sizes, and animates only
     * when the state actually changes. An empty frame also leaves eraser mode.
     */
    private void refreshNavButtons() {
        if (list_current_deleted_paths.size() <= 0) {
            if (navRedo.isShown()) {
                animateHide(navRedo, 0);
            }
        } else {
            if (!navRedo.isShown()) {
                animateShow(navRedo, 0);
            }
        }

        if (list_current_paths.size() <= 0) {
            if (navUndo.isShown()) {
                animateHide(navUndo, 0);
            }
        } else {
            if (!navUndo.isShown()) {
                animateShow(navUndo, 0);
            }
        }

        if (list_current_paths.size() <= 0) {
            nav_layers.isShown();

            if (nav_eraser.isShown()) {
                disableEraser();
                animateHide(nav_eraser, 0);
            }
        } else {

            nav_layers.isShown();

            if (!nav_eraser.isShown()) {
                animateShow(nav_eraser, 0);
            }
        }
    }

    /**
     * After confirmation, clears the current frame's paths and its redo stack together, so a
     * cleared frame cannot be brought back with redo.
     */
    private void clearCanvas() {

        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.clear_drawings_message))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                list_current_deleted_paths.clear();
                                list_current_paths.clear();

                                list_all_paths.set(currentPosition, new ArrayList<>(list_current_paths));
                                list_all_deleted_paths.set(currentPosition, new ArrayList<>(list_current_deleted_paths));

                                drawingView.clearDrawing();
                                refreshDrawingView();
                                refreshNavButtons();

                                saveAndRefreshFrames();

                                hideLayers();
                                saveThumbData();
                            }
                        })
                .setNegativeButton(getString(R.string.no), null).show();
    }

    /**
     * Does nothing while the frame strip is being dragged. In polygon mode, points removed from
     * the unfinished polygon are restored before any whole path.
     */
    private void redoDrawing() {
        if (!isScrolling) {

            if (pathType == CustomPath.PathType.POLYGON) {
                if (drawingView.list_current_deleted_points.size() > 0) {
                    drawingView.redoPolygonPath();
                } else if (list_current_deleted_paths.size() > 0) {
                    addToList();
                }
            } else {
                if (list_current_deleted_paths.size() > 0) {
                    addToList();
                }
            }

        }

    }

    /**
     * Pops the most recently undone path back onto the frame. Undo and eraser reappear together,
     * since the frame now has at least one path. The local lastPosition shadows the field of the
     * same name.
     */
    private void addToList() {
        int lastPosition = list_current_deleted_paths.size() - 1;
        list_current_paths.add(list_current_deleted_paths.get(lastPosition));
        list_current_deleted_paths.remove(lastPosition);

        list_all_paths.set(currentPosition, new ArrayList<>(list_current_paths));
        list_all_deleted_paths.set(currentPosition, new ArrayList<>(list_current_deleted_paths));

        refreshDrawingView();

        if (list_current_deleted_paths.size() <= 0) {
            animateHide(navRedo, 0);
        }

        if (!navUndo.isShown()) {
            animateShow(navUndo, 0);
            animateShow(nav_eraser, 0);
        }

        saveAndRefreshFrames();
        saveThumbData();
    }

    /**
     * Does nothing while the frame strip is being dragged. In polygon mode, points of the
     * unfinished polygon are removed before any whole path.
     */
    private void undoDrawing() {
        if (!isScrolling) {
            if (pathType == CustomPath.PathType.POLYGON) {
                if (drawingView.polyPointsCount > 0) {
                    drawingView.undoPolygonPath();
                } else if (list_current_paths.size() > 0) {
                    removeFromList(list_current_paths.size() - 1);
                }
            } else {
                if (list_current_paths.size() > 0) {
                    removeFromList(list_current_paths.size() - 1);
                }
            }
        }
    }

    private void disableEraser() {
        isEraser = false;
        animateHideFill(eraserOutlineIcon, eraserFillIcon);
    }

    /**
     * Flips eraser mode and tints the tool: white for off, the secondary color for on.
     */
    private void toggleEraser() {
        if (isEraser) {
            isEraser = false;
            tool_eraser.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else {
            isEraser = true;
            tool_eraser.setColorFilter(ContextCompat.getColor(context, R.color.colorSecondary), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Re-renders the current frame's paths into drawnBitmap through updateDrawing.
     */
    private void refreshDrawingView() {
        updateDrawing();
    }

    private void toggleColorBar() {
        logText("Color list size : " + colorPalette.size());

        if (!colorsBarLayout.isShown()) {
            animateOpenPanel(colorsBarLayout, 0);
            setUpColorBar();
        } else {
            animateClosePanel(colorsBarLayout, 0);
        }
    }

    /**
     * Opening the toolbar swaps its toggle icon. Closing it also slides the color bar out, so the
     * color bar is not left open without the toolbar.
     */
    private void toggleToolBar() {
        if (!toolbarLayout.isShown()) {

            toggleToolbarImageView.setImageResource(R.drawable.ic_close_tools);
            animateOpenPanel(toolbarLayout, 0);
        } else {
            toggleToolbarImageView.setImageResource(R.drawable.ic_open_tools);
            animateClosePanel(toolbarLayout, 0);

            if (colorsBarLayout.isShown()) {
                animateClosePanel(colorsBarLayout, 0);
            }
        }
    }

    private void updatePreview() {
        if (previewPath == null) {
            int preViewHeight = previewView.getHeight();

            int preViewWidth = previewView.getWidth();

            logText("preview : " + preViewHeight + " X " + preViewWidth);

            if (preViewHeight == 0 || preViewWidth == 0) {
                return;
            }

            previewPath = new Path();
            previewPath.moveTo(100, preViewHeight / 2);
            previewPath.lineTo(preViewWidth - 100, preViewHeight / 2);
        }

        previewView.invalidate();
    }

    /**
     * The onion bitmap is re-rendered only if the onion checkbox changed since the sheet opened,
     * while the drawing is always re-rendered.
     */
    private void setupClosePathSettings() {
        if (onionEnabled != onion_checkbox.isChecked()) {
            updateOnionView();
        }

        refreshDrawingView();

        animateHideFill(settingsOutlineIcon, settingsFillIcon);
    }

    /**
     * On opening, the onion checkbox state is recorded so the close step can tell whether it
     * changed.
     */
    private void toggleSettings() {
        if (settingsDialog.isShowing()) {
            setupClosePathSettings();
            settingsDialog.dismiss();
        } else {
            onionEnabled = onion_checkbox.isChecked();

            animateShowFill(settingsOutlineIcon, settingsFillIcon);
            settingsDialog.show();
        }
    }

    /**
     * Sizing waits for sizeView's layout pass through post. One LayoutParams object sets the
     * image, both overlays and the drawing view to sv_width by sv_height. The offsets center that
     * area: sizeView 1080 wide with sv_width 720 gives x_adjustment 180.
     */
    private void setDrawingImage() {
        sizeView = findViewById(R.id.sizeView);

        try {
            sizeView.post(() -> {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) selectedImage.getLayoutParams();
                layoutParams.width = sv_width;
                layoutParams.height = sv_height;

                selectedImage.setLayoutParams(layoutParams);
                drawingImageView.setLayoutParams(layoutParams);
                onionImageView.setLayoutParams(layoutParams);

                drawingView.setLayoutParams(layoutParams);

                x_adjustment = (sizeView.getWidth() - sv_width) / 2;
                y_adjustment = (sizeView.getHeight() - sv_height) / 2;

                updateOnionView();
                refreshDrawingView();
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // To save the paths to a json
    void savePaths() {
        // Serializes list_all_paths as one JSON array of per-frame arrays. The redo stacks are not
        // saved.
        Gson gson = new Gson();
        String getString = gson.toJson(list_all_paths);
        projectManager.saveData(getString, projectId);
    }

    // Saves the paths and refreshes the current frame in the adapter
    void saveAndRefreshFrames() {
        savePaths();
        // Saves all frames and then redraws only the current frame's cell in the strip, passing
        // the per-frame lists as the payload.
        framesAdapter.notifyItemChanged(currentPosition, list_all_paths);
    }

    public void logText(String string) {
    }

    private void showLongToast(String string) {
        Toast.makeText(this, "" + string, Toast.LENGTH_SHORT).show();
    }

    private void showToast(String string) {
        Toast.makeText(this, "" + string, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called with each finished stroke. It copies the current color, gradient, eraser, glow, size
     * and style onto a new entry and adds it to the current frame. Drawing something new clears
     * that frame's redo stack, and the per-frame lists and JSON are updated.
     */
    public void savePath(CustomPath customPath) {
        if (list_all_paths == null) {
            return;
        }

        ScribblVideoPath scribblVideoPath = new ScribblVideoPath();

        scribblVideoPath.setPath(customPath);
        scribblVideoPath.setColor(color);

        if (switch_gradient.isChecked()) {
            scribblVideoPath.setColor2(color2);
        } else {
            scribblVideoPath.setColor2(color);
        }

        scribblVideoPath.setIsEraser(isEraser);
        scribblVideoPath.setPathType(customPath.getPathType());
        scribblVideoPath.setGlow(glow_checkbox.isChecked());
        scribblVideoPath.setSize(size);
        scribblVideoPath.setStyle(style);
        scribblVideoPath.currentPosition(currentPosition);

        list_current_paths.add(scribblVideoPath);

        list_current_deleted_paths.clear();
        list_all_paths.set(currentPosition, new ArrayList<>(list_current_paths));
        list_all_deleted_paths.set(currentPosition, new ArrayList<>(list_current_deleted_paths));

        if (!navUndo.isShown()) {
            animateShow(navUndo, 0);
        }

        nav_layers.isShown();

        if (!nav_eraser.isShown()) {
            animateShow(nav_eraser, 0);
        }

        if (navRedo.isShown()) {
            animateHide(navRedo, 0);
        }

        saveAndRefreshFrames();
    }

    public void clearCurrentDeletedPathsList() {
        list_current_deleted_paths.clear();
    }

    /**
     * Replaces drawnBitmap by recycling the old one and drawing the drawing view into a new
     * ARGB_8888 bitmap. At 4 bytes per pixel, a 720 by 1280 project uses 3,686,400 bytes.
     */
    public void updateDrawing() {
        allowDrawing = true;

        if (drawnBitmap != null) {
            drawnBitmap.recycle();
            drawnBitmap = null;
        }

        drawnBitmap = Bitmap.createBitmap(sv_width, sv_height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(drawnBitmap);
        drawingView.draw(canvas);

        drawingImageView.setVisibility(View.VISIBLE);
        drawingImageView.setImageBitmap(drawnBitmap);
    }

    /**
     * Same as updateDrawing but for the onion layer. setRect is called on the off-screen view
     * first, before it draws into a new onionBitmap.
     */
    public void updateOnionView() {
        onlyDrawOnion = true;

        if (onionBitmap != null) {
            onionBitmap.recycle();
            onionBitmap = null;
        }

        onionView.setRect();

        onionBitmap = Bitmap.createBitmap(sv_width, sv_height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(onionBitmap);
        onionView.draw(canvas);

        onionImageView.setVisibility(View.VISIBLE);
        onionImageView.setImageBitmap(onionBitmap);

    }

    /**
     * While a polygon is being drawn, the tools that could change state are hidden and only the
     * confirm button is shown. Nothing changes while a zoom is in progress.
     */
    public void startPolyDrawing() {
        if (drawingView.scaling) {
            return;
        }

        tool_color.setVisibility(View.GONE);
        tool_eraser.setVisibility(View.GONE);
        tool_path_type.setVisibility(View.GONE);
        tool_path_settings.setVisibility(View.GONE);
        frames_slider_holder.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);

        tool_confirm_polygon.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes startPolyDrawing's visibility changes.
     */
    public void endPolyDrawing() {

        tool_color.setVisibility(View.VISIBLE);
        tool_eraser.setVisibility(View.VISIBLE);
        tool_path_type.setVisibility(View.VISIBLE);
        tool_path_settings.setVisibility(View.VISIBLE);
        frames_slider_holder.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);

        tool_confirm_polygon.setVisibility(View.GONE);
    }

    /**
     * A TypeToken is needed because Gson cannot recover the nested generic list type from a Class
     * alone. hasSavedPaths tells the frame loader whether to keep these lists or build empty ones.
     */
    void loadSavedPaths() {
        Gson gson = new Gson();

        String path_json = projectManager.getData(projectId);
        logText("String path_json : " + path_json);
        if (path_json != null) {
            Type listType = new TypeToken<ArrayList<ArrayList<ScribblVideoPath>>>() {
            }.getType();
            list_all_paths = gson.fromJson(path_json, listType);

            hasSavedPaths = true;
        } else {
            hasSavedPaths = false;
        }
    }

    /**
     * Thumbnails are keyed by the one-based frame number, so frame 0 is saved as "1". It stores
     * whatever drawnBitmap holds, so it should follow a re-render of the current frame.
     */
    public void saveThumbData() {
        int position = currentPosition + 1;
        projectManager.savePathThumbImage(drawnBitmap, projectId, "" + position);
    }

    boolean hasSavedPaths = false;

    /**
     * Switches the editor to a frame. Indices at or past totalFrames are ignored. The image loads
     * asynchronously, and the working lists are replaced with copies of the frame's stored lists.
     * For frame 0 the previous-frame list stays empty.
     */
    void loadFrame(int frameIndex) {
        if (frameIndex >= totalFrames) {
            return;
        }

        currentPosition = frameIndex;

        picasso.load(new File(list_images.get(frameIndex)))
                .noFade()
                .into(bitmapTarget);

        videoSeekBar.setProgress(currentPosition);

        list_current_paths.clear();
        list_previous_paths.clear();

        if (list_all_paths != null && list_all_paths.size() > 0) {
            list_current_paths = new ArrayList<>(list_all_paths.get(currentPosition));

            if (frameIndex > 0) {
                list_previous_paths = new ArrayList<>(list_all_paths.get(currentPosition - 1));
            }

        } else {
            list_current_paths = new ArrayList<>();
            list_previous_paths = new ArrayList<>();
        }

        list_current_deleted_paths.clear();

        // Before loading finishes the redo lists are empty, so this guard keeps the old empty
        // stack instead of indexing into nothing.
        if (list_all_deleted_paths.size() > 0) {
            list_current_deleted_paths = new ArrayList<>(list_all_deleted_paths.get(currentPosition));
        }

        refreshNavButtons();

    }

    /**
     * Flags read by the strip's scroll callbacks: scrollToFirst and scrolledToTapped make the next
     * onScrolled load a requested frame instead of the centered one.
     */
    boolean scrollToFirst = true;
    boolean scrolledToTapped = false;
    boolean showOnStart = true;
    boolean seekTracking = false;
    boolean rectShowing = false;

    /**
     * Binds the frame strip and the seek bar, which runs from 0 to totalFrames. User drags on the
     * seek bar scroll the strip, and releasing it restarts the hide timer. The snap and scroll
     * wiring is added only once, because it is guarded by snapHelper.
     */
    private void setUpFramesAdapter() {

        videoSeekBar.setMax(totalFrames);
        videoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (fromUser) {
                    scrollTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekTracking = false;
                showSeekBar();
            }
        });

        framesRecyclerView.setHasFixedSize(true);

        framesAdapter = new VideoFramesAdapter(this, list_images);

        framesLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        framesRecyclerView.setLayoutManager(framesLayoutManager);
        framesRecyclerView.setAdapter(framesAdapter);

        if (snapHelper == null) {
            setUpFrameScrolling();
        }

    }

    /**
     * Attaches snapping, edge padding and the scroll listener that loads the frame under the
     * center of the strip.
     */
    private void setUpFrameScrolling() {
        snapHelper = new LinearSnapHelper();

        snapHelper.attachToRecyclerView(framesRecyclerView);

        framesRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NotNull Rect outRect, @NotNull View view, @NotNull RecyclerView parent, @NotNull RecyclerView.State state) {

                int itemPosition = parent.getChildViewHolder(view).getAdapterPosition();

                // Pads the first and last items by half the strip width minus half an item, so
                // both can snap to the center. For example, a 1080 px strip with 100 px items
                // gives 490. frameItemOffset stays 0 until an edge item is measured, and scrollTo
                // uses it.
                if (itemPosition == 0 || itemPosition == state.getItemCount() - 1) {
                    int itemDimen = (int) (getResources().getDimension(R.dimen.list_element_width));
                    frameItemOffset = (parent.getWidth() / 2 - (itemDimen / 2));

                    if (itemPosition == 0) {
                        outRect.left = frameItemOffset;
                    } else {
                        outRect.right = frameItemOffset;
                    }
                }

            }
        });

        framesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NotNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                logText("onScrolled............");
                // A scroll started by scrollTo loads the requested frame once, and any later
                // scroll loads the frame under the center.
                if (scrollToFirst) {
                    scrollToFirst = false;
                    loadFrame(0);
                    showSeekBar();
                } else if (scrolledToTapped) {
                    loadFrame(tappedPosition);
                    showSeekBar();
                    scrolledToTapped = false;
                } else {

                    // The center frame is the average of the first and last visible positions: 3
                    // through 7 visible gives frame 5.
                    int centerPosition = (framesLayoutManager.findLastVisibleItemPosition() + framesLayoutManager.findFirstVisibleItemPosition()) / 2;

                    loadFrame(centerPosition);

                    showSeekBar();
                }

            }


            @Override
            public void onScrollStateChanged(@NotNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                logText("onScrollStateChanged............");

                // When scrolling settles, the frame the snap helper centered is loaded and undo
                // and redo are allowed again. Dragging blocks them, and any state change closes
                // the layers panel.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    View snapView = snapHelper.findSnapView(framesLayoutManager);
                    if (snapView != null) {
                        int desiredScrollPosition = framesLayoutManager.getPosition(snapView);

                        isScrolling = false;
                        loadFrame(desiredScrollPosition);
                        showSeekBar();
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isScrolling = true;
                }

                hideLayers();
            }
        });
    }

    /**
     * Scrolls the strip so position sits at the centering offset, and flags it so the next
     * onScrolled loads exactly that frame.
     */
    public void scrollTo(int position) {
        scrolledToTapped = true;
        tappedPosition = position;

        if (position == 0) {
            scrollToFirst = true;
        } else {
            scrollToFirst = false;
        }

        framesLayoutManager.scrollToPositionWithOffset(position, frameItemOffset);
    }

    /**
     * Shows the seek bar and restarts its two-second hide timer, so repeated calls keep it
     * visible.
     */
    private void showSeekBar() {
        seek_layout.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideSeekRunnable);
        handler.postDelayed(hideSeekRunnable, 2000);
    }

    private void hideSeekBar() {
        seek_layout.setVisibility(View.GONE);
    }

    LinearLayout frameCopyButton;
    LinearLayout framePasteButton;
    LinearLayout frameClearButton;

    /**
     * Shows a small dialog for the frame at position. Paste appears only when the clipboard has
     * paths, and Copy and Clear only when that frame has paths. Copy and Clear act on the working
     * lists of currentPosition, not on position.
     */
    public void showFrameOptions(int position) {
        View optionsView = LayoutInflater.from(this).inflate(R.layout.dialog_frame_options, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setView(optionsView);

        TextView frameDialogPositionText = optionsView.findViewById(R.id.frame_dialog_number);
        frameCopyButton = optionsView.findViewById(R.id.frame_copy);
        framePasteButton = optionsView.findViewById(R.id.frame_paste);
        frameClearButton = optionsView.findViewById(R.id.frame_clear);

        if (list_copied_paths.size() == 0) {
            framePasteButton.setVisibility(View.GONE);
        } else {
            framePasteButton.setVisibility(View.VISIBLE);
        }

        if (list_all_paths.get(position).size() > 0) {
            frameClearButton.setVisibility(View.VISIBLE);
            frameCopyButton.setVisibility(View.VISIBLE);
        } else {
            frameClearButton.setVisibility(View.GONE);
            frameCopyButton.setVisibility(View.GONE);
        }

        frameDialogPositionText.setText(getString(R.string.frame) + (position + 1));

        frameCopyButton.setOnClickListener(view -> {
            list_copied_paths.clear();
            list_copied_paths = new ArrayList<>(list_current_paths);
            showToast(getString(R.string.drawings_copied));

            frameOptionsDialog.dismiss();
        });

        framePasteButton.setOnClickListener(view -> {

            if (list_copied_paths.size() > 0) { // To avoid unnecessary frame refreshing
                pastePaths();
            }

            frameOptionsDialog.dismiss();
        });

        frameClearButton.setOnClickListener(view -> {
            clearCanvas();
            frameOptionsDialog.dismiss();
        });

        // The dialog is borderless, undimmed and placed 72 dp up from the bottom. The 250 dp width
        // is set after show because the window applies its layout once it is shown.
        frameOptionsDialog = alert.create();
        frameOptionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        frameOptionsDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams windowAttributes = frameOptionsDialog.getWindow().getAttributes();
        windowAttributes.y = Utils.dpToPx(72);
        frameOptionsDialog.getWindow().setAttributes(windowAttributes);
        frameOptionsDialog.show();
        frameOptionsDialog.getWindow().setLayout(Utils.dpToPx(250), WindowManager.LayoutParams.WRAP_CONTENT);

        frameOptionsDialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    private void loadImages() {
        pd.show();
        new LoadImagesOperation().execute();
    }

    public void showResetView() {
        resetViewLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Highlights a path after 200 ms, unless hideRect cleared rectShowing in the meantime.
     */
    public void showRect(int position) {
        rectShowing = true;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (rectShowing) {
                    layersRecycler.setVisibility(View.GONE);
                    drawingView.showRect(position);
                }
            }
        }, 200);

    }

    /**
     * For the playback activity's result, a successful export's video URI is kept. It is opened
     * from the singleton's callback with the values 0 and 800; any other result drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 14) {

            if (resultCode == RESULT_OK) {
                pendingVideoUri = data.getStringExtra("savedVideoURI");

                PremiumHelper.getInstance().onHappyMoment(this, 0, 800, () -> {
                    openVideo();

                    return null;
                });

            } else {

                pendingVideoUri = null;
            }

        }

    }

    String pendingVideoUri;

    /**
     * Opens the exported video as mp4 in an external viewer. The next app start is flagged to be
     * ignored before leaving, and the URI is cleared so it opens only once.
     */
    private void openVideo() {
        if (pendingVideoUri != null) {
            Uri videoURI = Uri.parse(pendingVideoUri);
            Intent intent = new Intent(Intent.ACTION_VIEW, videoURI);
            intent.setDataAndType(videoURI, "video/mp4");

            PhUtils.ignoreNextAppStart();

            startActivity(intent);

            pendingVideoUri = null;
        }
    }

    /**
     * State of the onion checkbox when the settings sheet was last opened.
     */
    boolean onionEnabled = true;


    /**
     * Routes toolbar clicks by view id. Views without a case are ignored.
     */
    public void onToolClick(View view) {
        switch (view.getId()) {
            case R.id.tool_redo:
                redoDrawing();
                break;
            case R.id.tool_undo:
                undoDrawing();
                break;
            case R.id.tool_path_settings:
                toggleSettings();
                break;
            case R.id.tool_eraser:
                toggleEraser();
                break;
            case R.id.tool_color:
                showColorSheet();
                break;
        }

    }

    /**
     * Which color the picker result replaces: 1 for color, 2 for color2.
     */
    int colorTarget = 1;

    /**
     * Called from onResume so the logo follows the purchase state each time the screen returns.
     */
    private void setLayout() {
        navLogo.setImageResource(PhUtils.hasActivePurchase() ? R.drawable.ic_nav_logo_scribbl_pro : R.drawable.ic_nav_logo_scribbl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setLayout();
    }

    // Forces the animator duration scale back to 1 when the system setting differs
    void ensureAnimatorDurationScale() {
        float globalAnimatorScale = Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0);
        if (globalAnimatorScale != 1) {
            try {
                Class<?> durationScaleClass = Class.forName("android.animation.ValueAnimator");
                Method setDurationScale = durationScaleClass.getMethod("setDurationScale", float.class);
                float durationScaleValue = 1;
                setDurationScale.invoke(null, durationScaleValue);
            } catch (Throwable ignored) {
            }
        }
    }
}
