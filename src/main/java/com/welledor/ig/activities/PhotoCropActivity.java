/*
 * Lets the user pick one image with Matisse, crop it at a chosen aspect ratio, and hand the result
 * to PhotoDrawingActivity. onCreate wires the views and checks permissions, then opens the picker
 * directly or through permissionCallback. onActivityResult loads the picked image into cropView.
 * cropClick keeps cropView's ratio and the aspectRatio field in step. The OK button starts an
 * asynchronous crop whose completion listener reads aspectRatio, forwards the saved file and
 * ratio, and closes this screen. A refused permission, a cancelled pick or a failed crop also
 * close it.
 */
package com.welledor.ig.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.welledor.ig.AppPermissionRequester;
import com.welledor.ig.R;
import com.welledor.ig.Utils;
import com.welledor.ig.VideoProjectManager;
import com.welledor.ig.utils.FileUtils;
import com.welledor.ig.utils.PhUtils;
import com.canhub.cropper.CropImageView;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.File;

public class PhotoCropActivity extends AppCompatActivity {

    ImageView navBack;
    ImageView navOk;
    ImageView navLogo;
    CropImageView cropView;
    VideoProjectManager projectManager;
    AppPermissionRequester permissionRequester;
    /**
     * Sent as the "aspectRatio" extra. The default matches setAspectRatio(4, 5) in onCreate, and
     * "custom" tells the completion listener to measure the crop window instead.
     */
    String aspectRatio = "4:5";
    /**
     * Tags the picker launch in pickImage, and onActivityResult compares incoming results against
     * it.
     */
    int requestCode = 99;

    private void logText(String st) {
    }

    /**
     * A refusal closes the screen, because without the permissions no image can be picked.
     */
    AppPermissionRequester.PermissionCallback permissionCallback = new AppPermissionRequester.PermissionCallback() {
        @Override
        public void permissionGranted() {
            pickImage();
        }

        @Override
        public void permissionRefused() {
            finish();
        }
    };

    String logTag = "PhotoCropActivity";

    /**
     * Only images are offered and nothing is counted, so onActivityResult reads just the first
     * returned Uri.
     */
    private void pickImage() {
        Matisse.from(this)
                .choose(MimeType.ofImage())
                .countable(false)
                .theme(R.style.imagepicker)
                .showSingleMediaType(true)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(requestCode);
    }

    /**
     * Clearing all five boxes first ensures that exactly one box shows the selected shape after
     * each tap.
     */
    private void resetCropViews() {
        findViewById(R.id.view_crop_1).setBackgroundResource(R.drawable.rounded_corner_shape);
        findViewById(R.id.view_crop_2).setBackgroundResource(R.drawable.rounded_corner_shape);
        findViewById(R.id.view_crop_3).setBackgroundResource(R.drawable.rounded_corner_shape);
        findViewById(R.id.view_crop_4).setBackgroundResource(R.drawable.rounded_corner_shape);
        findViewById(R.id.view_crop_custom).setBackgroundResource(R.drawable.rounded_corner_shape);
    }

    private void setImage(Uri imageUri) {
        cropView.setImageUriAsync(imageUri);
    }

    /**
     * Runs from onResume, so a purchase made from the premium offering is reflected when the user
     * comes back.
     */
    private void setLayout() {
        navLogo.setImageResource(PhUtils.hasActivePurchase() ?
                R.drawable.ic_nav_logo_scribbl_pro : R.drawable.ic_nav_logo_scribbl);
    }

    /**
     * The tapped view's id selects the ratio. Each preset clears the highlights, sets cropView's
     * ratio, highlights its own box and records the matching string.
     */
    public void cropClick(View view) {
        switch (view.getId()) {
            case R.id.lyt_crop_1:
                resetCropViews();
                cropView.setAspectRatio(4, 5);
                findViewById(R.id.view_crop_1).setBackgroundResource(R.drawable.rounded_corner_selected_shape);
                aspectRatio = "4:5";
                break;
            case R.id.lyt_crop_2:
                resetCropViews();
                findViewById(R.id.view_crop_2).setBackgroundResource(R.drawable.rounded_corner_selected_shape);
                cropView.setAspectRatio(1, 1);
                aspectRatio = "1:1";
                break;
            case R.id.lyt_crop_3:
                resetCropViews();
                cropView.setAspectRatio(9, 16);
                findViewById(R.id.view_crop_3).setBackgroundResource(R.drawable.rounded_corner_selected_shape);
                aspectRatio = "9:16";
                break;
            case R.id.lyt_crop_4:
                resetCropViews();
                findViewById(R.id.view_crop_4).setBackgroundResource(R.drawable.rounded_corner_selected_shape);
                cropView.setAspectRatio(16, 9);
                aspectRatio = "16:9";
                break;
            case R.id.lyt_crop_custom:
                // Without an active purchase, only the offering is shown, and the current ratio
                // and highlight stay unchanged.
                if (PhUtils.hasActivePurchase()) {
                    resetCropViews();
                    findViewById(R.id.view_crop_custom).setBackgroundResource(R.drawable.rounded_corner_selected_shape);
                    // This frees the crop window to any shape. The real ratio is measured later,
                    // when the crop completes.
                    cropView.clearAspectRatio();
                    aspectRatio = "custom";
                } else {
                    PhUtils.showPremiumOffering(this, "crop_custom");
                }
                break;
        }
    }

    /**
     * The path is a plain string join, so image_folder needs a trailing separator for "imgs" to
     * become a subfolder.
     */
    void createImagesFolder() {
        FileUtils.createFolder(new File(projectManager.image_folder + "imgs"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or unrelated result closes the screen, since there is then no image to crop.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            Uri imageUri = Matisse.obtainResult(data).get(0);
            setImage(imageUri);
        } else
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this runs ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.TRANSPARENT),
                SystemBarStyle.dark(Color.TRANSPARENT));
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_crop);
        Utils.handleFullscreenInsets(this);

        permissionRequester = new AppPermissionRequester(this,
                AppPermissionRequester.getPermissions(), permissionCallback);
        projectManager = new VideoProjectManager(this);

        createImagesFolder();

        navLogo = findViewById(R.id.nav_logo);
        navBack = findViewById(R.id.nav_back);
        navOk = findViewById(R.id.nav_ok);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        cropView = findViewById(R.id.cropImageView);
        // This matches the default "4:5" in aspectRatio and the first crop box.
        cropView.setAspectRatio(4, 5);
        // The requested size comes from the current crop window rectangle, with RESIZE_INSIDE and
        // JPEG quality 100. The output always goes to the same scrimg.jpg path in the project
        // image folder.
        navOk.setOnClickListener(view -> cropView.croppedImageAsync(
                Bitmap.CompressFormat.JPEG, 100, (int) cropView.getCropWindowRect().width(),
                (int) cropView.getCropWindowRect().height(), CropImageView.RequestSizeOptions.RESIZE_INSIDE,
                Uri.fromFile(new File(projectManager.image_folder + "scrimg.jpg"))));
        cropView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(@NonNull CropImageView view, @NonNull CropImageView.CropResult result) {
                // A null content Uri means no saved crop, so the screen closes without opening the
                // drawing screen.
                Uri uri = result.getUriContent();
                if (uri != null) {
                    Intent intent = new Intent(PhotoCropActivity.this, PhotoDrawingActivity.class);
                    intent.putExtra("uri", uri);
                    if (aspectRatio.equalsIgnoreCase("custom")) {
                        // RectF widths are floats, so a 800 by 600 window gives "800.0:600.0".
                        intent.putExtra("aspectRatio",
                                view.getCropWindowRect().width() + ":" + view.getCropWindowRect().height());
                    } else {
                        intent.putExtra("aspectRatio", aspectRatio);
                    }
                    logText("aspectRatio :   " + aspectRatio);
                    startActivity(intent);
                    // Closing here means that backing out of the drawing screen does not return to
                    // the crop screen.
                    finish();
                } else {
                    logText("Null URI");
                    finish();
                }
            }
        });

        // If permissions are already held, the picker opens at once on first creation; a recreated
        // screen keeps its current pick. Otherwise permissionCallback opens it after they are granted.
        if (permissionRequester.hasPermissions()) {
            if (savedInstanceState == null) {
                pickImage();
            }
        } else {
            permissionRequester.request();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setLayout();
    }
}
