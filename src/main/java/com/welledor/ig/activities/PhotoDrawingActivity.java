/*
 * Hosts the photo drawing editor. onCreate sizes the frame to the crop ratio, builds the settings
 * sheet and posts the photo load until the drawing view has been laid out. During a touch the
 * drawing view calls store_start, store_pts and store_end; the public setting fields,
 * offset_checkbox and openEditSettings are there for the drawing view and the layer list. The OK
 * button sends the strokes to PhotoAnimationActivity, and a saved result comes back as a video to
 * open.
 */
package com.welledor.ig.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.annotation.ColorInt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welledor.ig.PathSettings;
import com.welledor.ig.PointFListSerialized;
import com.welledor.ig.PointFSerialized;
import com.welledor.ig.R;
import com.welledor.ig.SwipeToDeleteCallback;
import com.welledor.ig.Utils;
import com.welledor.ig.adapters.LayersAdapter;
import com.welledor.ig.base.BaseActivity;
import com.welledor.ig.utils.PhUtils;
import com.welledor.ig.views.PhotoDrawingView;
import com.welledor.ig.views.PreviewAnimView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.telriro.premiumhelper.PremiumHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Drawing editor for a cropped photo. Each finished stroke is kept three ways, at the same index:
 * its Path in listPaths (drawn by PhotoDrawingView and the layer thumbnails), its settings in
 * listPathSettings and its touch points in listPoints, which PhotoAnimationActivity animates.
 */
public class PhotoDrawingActivity extends BaseActivity implements ColorPickerDialogListener {

    /**
     * The request code that onActivityResult matches to recognise the animation screen's result.
     */
    private static final int REQUEST_ANIMATION = 15;

    /**
     * The drawing view covers exactly the photo, so strokes need no shift: both stay 0.
     */
    public int x_adjustment, y_adjustment;
    /**
     * Never assigned in this class; setDrawingImage and the layer list need them to be non-zero.
     */
    public int canvasWidth, canvasHeight;
    /**
     * Thumbnail scale factors, measured once by LayersAdapter.
     */
    public float sfX, sfY;
    /**
     * Always copied from newPathSettings by applySettings, never from a layer being edited.
     */
    public int setting_style, setting_color;
    public float setting_size;
    public CheckBox offset_checkbox;

    /**
     * The three lists stay index-aligned: store_end appends to all of them and removeStroke
     * removes the same index from each, and any other change must do the same.
     */
    public ArrayList<Path> listPaths = new ArrayList<>();
    public ArrayList<PathSettings> listPathSettings = new ArrayList<>();
    ArrayList<PointFListSerialized> listPoints = new ArrayList<>();

    /**
     * Null until the first store_start; store_start replaces the list rather than clearing it, so
     * a list already stored in listPoints is left intact.
     */
    ArrayList<PointFSerialized> currentPoints;

    /**
     * Settings of the next stroke. The settings sheet edits either these or, from the layer list,
     * those of one stroke (editedPosition).
     */
    PathSettings newPathSettings = new PathSettings();
    /**
     * Starts as the same object as newPathSettings, so spinner events during setup edit the
     * next-stroke settings.
     */
    PathSettings editedSettings = newPathSettings;
    /**
     * -1 means no layer is being edited.
     */
    int editedPosition = -1;

    Uri imageUri;
    String aspectRatio;
    String pendingVideoUri;

    PhotoDrawingView drawingView;
    ImageView navLogo, colorView;
    LinearLayout resetViewLayout;
    RecyclerView layersRecycler;
    LayersAdapter layersAdapter;
    BottomSheetDialog settingsDialog;
    PreviewAnimView previewView;
    Spinner styleSpinner, colorSpinner, animationSpinner, delaySpinner;
    SeekBar sizeSeekBar;
    TextView sizeText;
    CheckBox loopCheckbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_drawing);
        Utils.handleFullscreenInsets(this);

        // May be null; setDrawingImage checks for that before loading.
        imageUri = getIntent().getParcelableExtra("uri");
        aspectRatio = getIntent().getStringExtra("aspectRatio");

        // Defaults for the first stroke: yellow, width 20, looping.
        newPathSettings.setColor(Color.YELLOW);
        newPathSettings.setSize(20);
        newPathSettings.setLoop(true);

        // The photo frame takes the crop's ratio, the same way PhotoAnimationActivity sizes its
        // frame, so the strokes land on the same pixels there.
        ConstraintLayout constraintLayout = findViewById(R.id.constraintLayout);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        constraintSet.setDimensionRatio(R.id.mainFrame, aspectRatio);
        constraintSet.applyTo(constraintLayout);

        navLogo = findViewById(R.id.nav_logo);
        resetViewLayout = findViewById(R.id.resetView);
        layersRecycler = findViewById(R.id.layers_recycler_view);
        layersRecycler.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.nav_back).setOnClickListener(view -> finish());
        findViewById(R.id.nav_ok).setOnClickListener(view -> openAnimation());
        // Position -1 makes the sheet edit the next-stroke settings rather than a layer.
        findViewById(R.id.nav_path_settings).setOnClickListener(view -> openEditSettings(-1, newPathSettings));
        findViewById(R.id.nav_layers).setOnClickListener(view -> toggleLayers());
        resetViewLayout.setOnClickListener(view -> {
            // The reset button hides itself after use; showResetView shows it again.
            drawingView.resetZoom();
            resetViewLayout.setVisibility(View.GONE);
        });

        // The settings views exist from the start, because the drawing view reads offset_checkbox
        // on every touch.
        setupSettingsSheet();
        // drawingView and layersAdapter are still null here, which the null checks in
        // applySettings allow.
        applySettings();

        drawingView = findViewById(R.id.drawingView);
        // Posted so the view has its size; the photo is scaled to it.
        drawingView.post(this::setDrawingImage);
    }

    private void setDrawingImage() {
        // Runs only from the post in onCreate; if the canvas size is still 0 then, it returns and
        // is not called again from this class.
        if (imageUri == null || canvasWidth == 0 || canvasHeight == 0) return;
        // The uri's path is read as a file path, so the uri must point to a file.
        Bitmap bitmap = PhotoAnimationActivity.optimizeBitmap(imageUri.getPath(), canvasWidth, canvasHeight);
        if (bitmap == null) return;
        // Scaled to exactly the canvas size; since the frame has the crop's ratio, the photo is
        // hardly stretched.
        drawingView.setBitmap(Bitmap.createScaledBitmap(bitmap, canvasWidth, canvasHeight, true));
        drawingView.invalidate();
    }

    private void setupSettingsSheet() {
        // Inflated with no parent because the dialog supplies one in setContentView.
        View settingsView = LayoutInflater.from(this).inflate(R.layout.layout_photo_path_settings, null);
        offset_checkbox = settingsView.findViewById(R.id.offset_checkbox);
        loopCheckbox = settingsView.findViewById(R.id.loop_checkbox);
        previewView = settingsView.findViewById(R.id.previewAnimView);
        colorView = settingsView.findViewById(R.id.view_color);
        sizeSeekBar = settingsView.findViewById(R.id.seekbar_size);
        sizeText = settingsView.findViewById(R.id.txt_size);
        styleSpinner = settingsView.findViewById(R.id.spinner_style);
        colorSpinner = settingsView.findViewById(R.id.spinner_color);
        animationSpinner = settingsView.findViewById(R.id.spinner_animation);
        delaySpinner = settingsView.findViewById(R.id.spinner_delay);

        // Each choice writes to whatever editedSettings points to at that moment, a layer's
        // settings or the next stroke's.
        setSpinner(styleSpinner, R.array.photo_style_array, position -> editedSettings.setStyle(position));
        setSpinner(colorSpinner, R.array.color_array, position -> editedSettings.setColorStyle(position));
        setSpinner(animationSpinner, R.array.animation_array, position -> editedSettings.setAnimation(position));
        setSpinner(delaySpinner, R.array.delay_array, position -> editedSettings.setDelay(position));

        sizeSeekBar.setMax(100);
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress in applySettings fires this with fromUser false, so the check stops
                // the value from being written back in a loop.
                if (fromUser) {
                    // A zero width is raised to 1 so that every stroke stays visible.
                    editedSettings.setSize(Math.max(1, progress));
                    applySettings();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // setChecked in openEditSettings also fires this, writing the same value back.
        loopCheckbox.setOnCheckedChangeListener((button, checked) -> editedSettings.setLoop(checked));
        // The chosen colour comes back through onColorSelected.
        colorView.setOnClickListener(view -> ColorPickerDialog.newBuilder()
                .setColor(editedSettings.getColor())
                .show(PhotoDrawingActivity.this));

        settingsDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        settingsDialog.setContentView(settingsView);
        // The preview only has a size after layout, so the line is built in a post once the sheet
        // is shown.
        settingsDialog.setOnShowListener(dialog -> previewView.post(this::updatePreview));
    }

    private interface SpinnerChoice {
        void choose(int position);
    }

    /**
     * The strings are copied into an ArrayList because the adapter cannot add to or remove from an
     * Arrays.asList list.
     */
    private void setSpinner(Spinner spinner, int arrayId, SpinnerChoice choice) {
        spinner.setAdapter(new ArrayAdapter<>(this, R.layout.item_spinner_text,
                new ArrayList<>(Arrays.asList(getResources().getStringArray(arrayId)))));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Also fires after setSelection and once when the spinner is first laid out, writing
            // the current position back.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                choice.choose(position);
                applySettings();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Opens the settings sheet on pathSettings: those of the stroke at position, or with position
     * -1 those of the next stroke.
     */
    public void openEditSettings(int position, PathSettings pathSettings) {
        // position must be -1 or a valid index into the three stroke lists.
        editedPosition = position;
        editedSettings = pathSettings;
        // The size is not set here; applySettings moves the seek bar to it.
        styleSpinner.setSelection(pathSettings.getStyle());
        colorSpinner.setSelection(pathSettings.getColorStyle());
        animationSpinner.setSelection(pathSettings.getAnimation());
        delaySpinner.setSelection(pathSettings.getDelay());
        loopCheckbox.setChecked(pathSettings.getLoop());
        applySettings();
        settingsDialog.show();
    }

    /**
     * Shows the edited settings in the sheet and hands them on to the live stroke or to the
     * edited layer.
     */
    private void applySettings() {
        // Taken from newPathSettings even while a layer is edited, so editing a layer does not
        // change how the next stroke is drawn.
        setting_style = newPathSettings.getStyle();
        setting_size = newPathSettings.getSize();
        setting_color = newPathSettings.getColor();

        // The cast truncates the width: 20.7 is shown as 20.
        sizeSeekBar.setProgress((int) editedSettings.getSize());
        sizeText.setText("" + (int) editedSettings.getSize());
        colorView.setColorFilter(editedSettings.getColor(), PorterDuff.Mode.MULTIPLY);
        previewView.setPathSetting(editedSettings);
        previewView.invalidate();

        // Refreshes only the edited layer's thumbnail.
        if (editedPosition >= 0 && layersAdapter != null) layersAdapter.notifyItemChanged(editedPosition);
        if (drawingView != null) drawingView.invalidate();
    }

    /**
     * A horizontal line across the preview with 100 px margins, once the preview has a size.
     */
    private void updatePreview() {
        if (previewView.getWidth() == 0) return;
        Path previewPath = new Path();
        // With a 600 x 200 preview the line runs from (100,100) to (500,100); previews narrower
        // than 200 px give a reversed line.
        previewPath.moveTo(100, previewView.getHeight() / 2f);
        previewPath.lineTo(previewView.getWidth() - 100, previewView.getHeight() / 2f);
        previewView.setPath(previewPath);
        previewView.invalidate();
    }

    @Override
    public void onColorSelected(int dialogId, @ColorInt int color) {
        editedSettings.setColor(color);
        applySettings();
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }

    public void store_start(float x, float y) {
        // Each stroke gets its own list, so strokes never share points.
        currentPoints = new ArrayList<>();
        currentPoints.add(new PointFSerialized(x, y));
    }

    public void store_pts(float x, float y) {
        currentPoints.add(new PointFSerialized(x, y));
    }

    /**
     * Keeps the finished stroke, as the drawing view has smoothed it, with a copy of the
     * next-stroke settings.
     */
    public void store_end() {
        // Copied field by field, so later edits to newPathSettings leave finished strokes
        // unchanged; a new PathSettings field must be copied here too.
        PathSettings pathSettings = new PathSettings();
        pathSettings.setStyle(newPathSettings.getStyle());
        pathSettings.setColorStyle(newPathSettings.getColorStyle());
        pathSettings.setColor(newPathSettings.getColor());
        pathSettings.setSize(newPathSettings.getSize());
        pathSettings.setAnimation(newPathSettings.getAnimation());
        pathSettings.setDelay(newPathSettings.getDelay());
        pathSettings.setLoop(newPathSettings.getLoop());

        PointFListSerialized points = new PointFListSerialized();
        points.setPoints(currentPoints);

        // The Path copy constructor is used, so later changes to mPath leave the stored stroke
        // unchanged.
        listPaths.add(new Path(drawingView.mPath));
        listPathSettings.add(pathSettings);
        listPoints.add(points);

        if (layersAdapter != null) layersAdapter.restoreItem();
    }

    private void removeStroke(int position) {
        // The same index is removed from all three lists, and only then from the adapter, so the
        // lists stay aligned.
        listPaths.remove(position);
        listPathSettings.remove(position);
        listPoints.remove(position);
        layersAdapter.removeItem(position);
        drawingView.invalidate();
    }

    /**
     * The list is built on first opening, when the canvas has its size. Swiping a layer away
     * removes that stroke.
     */
    private void toggleLayers() {
        if (layersAdapter == null) {
            // The adapter gets the same list objects, so strokes added or removed later are seen
            // through it.
            layersAdapter = new LayersAdapter(this, listPaths, listPathSettings, canvasWidth, canvasHeight, aspectRatio);
            layersRecycler.setAdapter(layersAdapter);
            new ItemTouchHelper(new SwipeToDeleteCallback(this, 0) {
                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    removeStroke(viewHolder.getAdapterPosition());
                }
            }).attachToRecyclerView(layersRecycler);
        }
        // isShown is also false when a parent is hidden; in that case the list is set to visible.
        layersRecycler.setVisibility(layersRecycler.isShown() ? View.GONE : View.VISIBLE);
    }

    public void showResetView() {
        resetViewLayout.setVisibility(View.VISIBLE);
    }

    public void logText(String text) {
    }

    /**
     * Hands the strokes to PhotoAnimationActivity. The video lasts as long as the latest start
     * delay plus one second, so every stroke has its whole animation.
     */
    private void openAnimation() {
        ArrayList<String> animations = new ArrayList<>();
        int finalDelay = 0;
        for (PathSettings pathSettings : listPathSettings) {
            // Animation choices are sent as strings, in the same order as listPoints.
            animations.add("" + pathSettings.getAnimation());
            // For delays 0, 2 and 1, finalDelay is 2; with no strokes it stays 0.
            finalDelay = Math.max(finalDelay, pathSettings.getDelay());
        }
        Intent intent = new Intent(this, PhotoAnimationActivity.class);
        intent.putExtra("aspectRatio", aspectRatio);
        intent.putExtra("x_adjustment", x_adjustment);
        intent.putExtra("y_adjustment", y_adjustment);
        intent.putExtra("nw", canvasWidth);
        intent.putExtra("nh", canvasHeight);
        // Sent as Serializable extras, so PointFListSerialized, PathSettings and their contents
        // must be serializable or building the intent fails.
        intent.putExtra("listPoints", listPoints);
        intent.putExtra("listPathSettings", listPathSettings);
        intent.putStringArrayListExtra("listAnimations", animations);
        intent.putExtra("finalDelay", finalDelay);
        intent.putExtra("imageUri", imageUri);
        startActivityForResult(intent, REQUEST_ANIMATION);
        // Disables the transition animation for the switch to the animation screen.
        overridePendingTransition(0, 0);
    }

    /**
     * A saved export returns its gallery uri, which is opened after the happy-moment callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ANIMATION && resultCode == RESULT_OK && data != null) {
            pendingVideoUri = data.getStringExtra("savedVideoURI");
            // The callback must return a value, so it returns null after opening the video.
            PremiumHelper.getInstance().onHappyMoment(this, 0, 800, () -> {
                openVideo();
                return null;
            });
        }
    }

    private void openVideo() {
        if (pendingVideoUri != null) {
            Uri videoUri = Uri.parse(pendingVideoUri);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(videoUri, "video/mp4");
            PhUtils.ignoreNextAppStart();
            startActivity(intent);
            // Cleared so that a repeated callback opens nothing.
            pendingVideoUri = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a purchase made on another screen shows when the user
        // returns.
        navLogo.setImageResource(PhUtils.hasActivePurchase() ? R.drawable.ic_nav_logo_scribbl_pro : R.drawable.ic_nav_logo_scribbl);
    }
}
