/*
 * Lets the user pick one image, crop it to a chosen aspect ratio and pass it to DrawingActivity.
 * On creation it prepares the storage folders and, once storage permission is held, opens the
 * picker. The picked URI is loaded into the crop view. The OK button saves the crop to a fixed
 * file, and that file's URI goes to the drawing screen together with the ratio string. Each resume
 * connects billing to check whether the user owns either pro product, which unlocks the free-form
 * ratio and swaps the logo.
 */
package com.welledor.ig;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;


public class ImageCropActivity extends AppCompatActivity {

    ImageView logoView, backButton, okButton;
    CropImageView cropView;
    File imageDir;
    BillingClient billingClient;
    AlertDialog proDialog;
    /**
     * Write first and read second; the permission check in onCreate looks at both indices.
     */
    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Kept in step with the crop view's fixed ratio by cropClick and passed on to DrawingActivity;
     * "custom" means a free-form crop.
     */
    String aspectRatio = "4:5";
    /**
     * Request code that onActivityResult matches to recognise the picker's reply.
     */
    int imagePickRequest = 99;

    /**
     * Refusal closes the screen, since nothing can be picked without storage access.
     */
    PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void permissionGranted() {
            pickImage();
        }

        @Override
        public void permissionRefused() {
            finish();
        }
    };
    String logTag = "ImageCropActivity";
    /**
     * Stays false until billing setup reports ownership, so until then the custom ratio opens the
     * pro dialog.
     */
    boolean isPro = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before the content is set, so these run ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_crop);
        // Nammu is initialised here, before the permission checks below use it.
        Nammu.init(this);
        prepareDirectories();
        logoView = findViewById(R.id.nav_logo);
        backButton = findViewById(R.id.nav_back);
        okButton = findViewById(R.id.nav_ok);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        cropView = findViewById(R.id.cropImageView);
        // Matches the default aspectRatio string and the first ratio option.
        cropView.setAspectRatio(4, 5);
        cropView.setOnCropImageCompleteListener((view, result) -> {
            Uri uri = result.getUri();
            if (uri != null) {
                Intent intent = new Intent(this, DrawingActivity.class);
                intent.putExtra("uri", uri);
                if (aspectRatio.equalsIgnoreCase("custom")) {
                    // A free-form crop sends the crop window's size instead; a 300 by 450 window
                    // gives "300.0:450.0", because the rect holds floats.
                    intent.putExtra("aspectRatio", cropView.getCropWindowRect().width() + ":" + cropView.getCropWindowRect().height());
                } else {
                    intent.putExtra("aspectRatio", aspectRatio);
                }
                logText("aspectRatio :   "+aspectRatio);
                startActivity(intent);
                // Finishing here means that going back from the drawing screen does not return to
                // the crop screen.
                finish();
            } else {
                logText("Null URI");
                finish();
            }
        });

        okButton.setOnClickListener(v -> {
            // Every crop overwrites the same file. The save runs asynchronously, and its result
            // arrives in the complete listener above.
            cropView.saveCroppedImageAsync(Uri.fromFile(new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + File.separator + "Scribbl" + File.separator + "scrimg")));

        });

        // Asks only when neither permission is held; if either one is granted, the picker opens
        // directly.
        if (!Nammu.checkPermission(permissions[0]) && !Nammu.checkPermission(permissions[1])) {
            //permission not granted
            Nammu.askForPermission(this, permissions, permissionCallback);

        } else {
            //permission already granted
            pickImage();
        }


    }

    /**
     * Opens the picker for images only; its reply comes to onActivityResult under
     * imagePickRequest.
     */
    private void pickImage() {
        Matisse.from(this)
                .choose(MimeType.ofImage())
                .countable(false)
                .theme(R.style.imagepicker)
                .showSingleMediaType(true)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(imagePickRequest);
    }

    /**
     * Makes sure the app folder exists, then deletes and recreates the imgs subfolder so it starts
     * empty on each creation. A .nomedia file is added so media scanners skip it. An IOException
     * is printed, and the remaining steps are skipped.
     */
    void prepareDirectories() {
        //create nomedia folder
        try {
            imageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Scribbl");
            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }

            imageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Scribbl/imgs");
            if (imageDir.exists()) {
                FileUtils.deleteDirectory(imageDir);
            }

            imageDir.mkdirs();
            File f = new File(imageDir.getAbsolutePath() + "/" + ".nomedia");
            if (!f.exists()) {
                f.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the first picked URI is used. Cancelling the picker, or any other request code,
        // closes the screen.
        if (requestCode == imagePickRequest && resultCode == RESULT_OK) {
            List<Uri> urisList = Matisse.obtainResult(intent);
            setImage(urisList.get(0));

        } else {
            finish();
        }
    }

    private void setImage(Uri uri) {
        cropView.setImageUriAsync(uri);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the results so that Nammu can call permissionCallback.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initializeBilling();
    }

    /**
     * Reuses one client but starts a connection on every resume. No purchase is made here, so the
     * update listener does nothing.
     */
    private void initializeBilling() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {

                }
            }).build();
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    logText("BillingSetupFinished");
                    if (userHasProAccess()) {
                        isPro = true;
                        logoView.setImageResource(R.drawable.ic_nav_logo_scribbl_pro);
                    } else {
                        isPro = false;
                        logoView.setImageResource(R.drawable.ic_nav_logo_scribbl);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Losing the service falls back to the free state and the plain logo.
                isPro = false;
                logoView.setImageResource(R.drawable.ic_nav_logo_scribbl);
            }
        });

    }

    /**
     * Checks the one-time unlock first and returns at once if it is found, then checks the monthly
     * subscription. SKUs match case-insensitively, and a null list counts as not owned.
     */
    private boolean userHasProAccess() {
        boolean has = false;
        List<Purchase> iapList = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
        if (iapList != null) {
            for (Purchase purchase : iapList) {
                if (purchase.getSku().equalsIgnoreCase("com.welledor.ig.onetime")) {
                    has = true;
                    break;
                }
            }
        }

        if (has) {
            logText("userHasLifetimeAccess true");
            return true;
        }


        Purchase.PurchasesResult qpr_subs = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        List<Purchase> subList = qpr_subs.getPurchasesList();
        if (subList != null) {
            for (Purchase purchase : subList) {
                if (purchase.getSku().equalsIgnoreCase("com.welledor.ig.monthly")) {
                    has = true;
                    break;
                }
            }
        }

        if (has) {
            logText("userHasSubscriptionAccess true");
        } else {
            logText("userHasProAccess false");
        }

        return has;
    }

    /**
     * Each option clears every highlight, sets the crop view's ratio, highlights its own box and
     * records the matching string. The custom option does this only for pro users.
     */
    public void cropClick(View v) {
        switch (v.getId()) {
            case R.id.lyt_crop_1:
                resetCropViews();
                cropView.setAspectRatio(4, 5);
                findViewById(R.id.view_crop_1).setBackgroundResource(R.drawable.rounded_corner_selected_shape);
                aspectRatio = "4:5";
                break;

            case R.id.lyt_crop_2:
                resetCropViews();
                cropView.setAspectRatio(1, 1);
                findViewById(R.id.view_crop_2).setBackgroundResource(R.drawable.rounded_corner_selected_shape);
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
                cropView.setAspectRatio(16, 9);
                findViewById(R.id.view_crop_4).setBackgroundResource(R.drawable.rounded_corner_selected_shape);
                aspectRatio = "16:9";
                break;

            case R.id.lyt_crop_custom:
                if (isPro) {
                    resetCropViews();
                    cropView.clearAspectRatio();
                    findViewById(R.id.view_crop_custom).setBackgroundResource(R.drawable.rounded_corner_selected_shape);
                    aspectRatio = "custom";
                } else {
                    showProDialog();
                }
                break;
        }
    }

    private void resetCropViews() {
        findViewById(R.id.view_crop_1).setBackgroundResource(R.drawable.rounded_corner_shape);
        findViewById(R.id.view_crop_2).setBackgroundResource(R.drawable.rounded_corner_shape);
        findViewById(R.id.view_crop_3).setBackgroundResource(R.drawable.rounded_corner_shape);
        findViewById(R.id.view_crop_4).setBackgroundResource(R.drawable.rounded_corner_shape);
        findViewById(R.id.view_crop_custom).setBackgroundResource(R.drawable.rounded_corner_shape);
    }

    /**
     * The dialog is kept in proDialog so the buy button's listener can dismiss it before opening
     * BuyProActivity. The transparent window background lets the layout's own shape show.
     */
    public void showProDialog() {
        View buyView = LayoutInflater.from(this).inflate(R.layout.dialog_unlock_pro, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(buyView);

        Button buyButton = buyView.findViewById(R.id.btn_buy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proDialog.dismiss();
                Intent intentBuyPro = new Intent(ImageCropActivity.this, BuyProActivity.class);
                startActivity(intentBuyPro);
            }
        });

        proDialog = builder.create();
        proDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        proDialog.show();
    }

    /**
     * Has an empty body, so log calls here produce no output.
     */
    private void logText(String text) {
    }
}
