/*
 * Runs the home screen: a video feed list with swipe-to-refresh and a retry button, a drawer panel
 * toggled by a pair of animated icons, and an add button that opens an edit-options sheet once
 * storage permission is held. Feed data goes from resultJson through unpackData, which parses a
 * "posts" array and builds the adapter only while feedLoaded is false. Each edit option stores its
 * target in nextIntent, and showInterstitialThenProceed then starts it, either at once or after
 * the full-screen ad closes or fails. onResume checks the purchase state again, reloads when it
 * has changed, and updates the views that depend on it.
 */
package com.welledor.ig.zippedAnimClasses;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welledor.ig.R;
import com.welledor.ig.Utils;
import com.welledor.ig.activities.PhotoCropActivity;
import com.welledor.ig.activities.VideoProjectsActivity;
import com.welledor.ig.adapters.FeedAdapter;
import com.welledor.ig.helpers.AdHelper;
import com.welledor.ig.utils.PremiumHelperUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telriro.ads.BannerContainer;
import com.telriro.ads.BannerContainerConfig;
import com.telriro.premiumhelper.util.ContactSupport;

import im.ene.toro.CacheManager;
import im.ene.toro.widget.Container;
import im.ene.toro.widget.PressablePlayerSelector;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class HomeActivityy extends AppCompatActivity implements BannerContainer {
    Button refreshButton;
    ProgressBar loadingProgress;
    ImageView navLogo;
    LinearLayout errorLayout, drawerView;
    /**
     * Video list container; its player selector and cache manager are set in onCreate before any
     * adapter is attached.
     */
    Container videoList;;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Raw feed JSON read by unpackData. Both null and the text "null" count as no data, and reload
     * sets it to "null".
     */
    private String resultJson;
    JSONArray posts;
    FeedAdapter feedAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Index 0 is write and index 1 is read. The add button opens the sheet if either one is
     * already granted.
     */
    String[] storagePermissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    SharedPreferences prefs;
    FloatingActionButton addFab;
    TextView navBuyText;
    ImageView closeDrawerImage, openDrawerImage, followImage;
    FrameLayout navDrawerToggle;
    private PressablePlayerSelector selector;
    BottomSheetDialog editOptionsSheet;
    /**
     * Set by each edit-option handler before showInterstitialThenProceed runs, because
     * proceedToNextActivity starts whatever it holds.
     */
    Intent nextIntent;

    /**
     * Taken once in onCreate and used as the drawer panel's slide distances.
     */
    int screenWidth, screenHeight;

    /**
     * The about dialog, so its content click and its licenses click can dismiss it.
     */
    AlertDialog activeDialog;

    /**
     * Cached purchase state. onResume compares it with the live value to detect a change.
     */
    private boolean isPro = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the theme already applies when setContentView inflates the
        // layout.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_home);

        // The permission helper must be initialised with this activity before the add button calls
        // checkPermission or askForPermission.
        Nammu.init(this);
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Color.WHITE); // set status bar color to white
        }
        // getSize gives the display size in pixels. Only the height and width are kept, for the
        // panel animations.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // Read before setLayout, which is called from onResume and uses this value.
        isPro = PremiumHelperUtils.hasActivePurchase();

        prefs = getSharedPreferences("prefs", MODE_PRIVATE);

        LinearLayout feedbackLayout = findViewById(R.id.feedback_layout);
        errorLayout = findViewById(R.id.error_layout);
        refreshButton = findViewById(R.id.refresh_btn);
        videoList = findViewById(R.id.list_videos);
        mLinearLayoutManager = new LinearLayoutManager(this);
        videoList.setLayoutManager(mLinearLayoutManager);
        // The same selector is passed to FeedAdapter in setFeedAdapter.
        selector = new PressablePlayerSelector(videoList);
        videoList.setPlayerSelector(selector);
        videoList.setCacheManager(CacheManager.DEFAULT);
        // Kept hidden until setFeedAdapter calls showLoadedSituation.
        videoList.setVisibility(View.GONE);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logText("Refresh Clicked");
                reload();
            }
        });

        loadingProgress = findViewById(R.id.loadingCircle);

        mSwipeRefreshLayout = findViewById(R.id.container);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        mSwipeRefreshLayout.canChildScrollUp();
        // A swipe slides the visible items off screen before reloading, instead of reloading
        // straight away.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                animateAndReload();
            }
        });
        drawerView = findViewById(R.id.drawerView);
        navBuyText = drawerView.findViewById(R.id.nav_draw_buy);

        addFab = findViewById(R.id.fab_add);
        addFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Either permission is enough. Otherwise both are requested, and
                // permissionCallback opens the sheet if they are granted.
                if (Nammu.checkPermission(storagePermissions[0]) || Nammu.checkPermission(storagePermissions[1])) {
                    showEditOptionsDialog();
                } else {
                    Nammu.askForPermission(HomeActivityy.this, storagePermissions, permissionCallback);
                }
            }
        });

        navLogo = findViewById(R.id.nav_logo);
        navLogo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        openDrawerImage = findViewById(R.id.img_open_drawer);
        closeDrawerImage = findViewById(R.id.img_close_drawer);

        followImage = findViewById(R.id.img_follow);
        // The touch listener returns false, so the click listener set next still receives taps.
        setUpTouchAnimations(followImage);

        followImage.setOnClickListener(this::onStarClick);
        navDrawerToggle = findViewById(R.id.toggle_nav_drawer);
        navDrawerToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer();
            }
        });
    }


    /**
     * On refusal nothing happens, so the sheet stays closed until the button is pressed again.
     */
    PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void permissionGranted() {
            showEditOptionsDialog();
        }

        @Override
        public void permissionRefused() {

        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * True once an adapter is attached. unpackData then skips rebuilding it, and reload or a parse
     * failure clears it.
     */
    boolean feedLoaded = false;

    @Override
    protected void onResume() {
        super.onResume();

        // A change in purchase state reloads the feed, so the adapter is rebuilt with the new
        // isPro.
        if (isPro != PremiumHelperUtils.hasActivePurchase()) {
            isPro = PremiumHelperUtils.hasActivePurchase();
            prefs.edit().putString("token", "null");
            reload();
        } else {
            // With no change, unpackData runs again on the current resultJson, and feedLoaded
            // stops it rebuilding an adapter that is already attached.
            getFeedData();
        }
        // Runs after either branch, so the logo, buy entry and star match the possibly updated
        // isPro.
        setLayout();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Forwards results to the permission helper, which then calls permissionCallback.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Otherwise the default back handling runs only when
        // PremiumHelperUtils.onBackPressed returns true.
        if (drawerView.isShown()) {
            toggleDrawer();
        } else if (PremiumHelperUtils.onBackPressed(this)) {
            super.onBackPressed();
        }
    }

    public void hideErrorLoading() {
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the spinner but leaves the list's visibility as it was.
     */
    public void showErrorLoading() {
        errorLayout.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);
    }

    public void showLoadedSituation() {
        loadingProgress.setVisibility(View.GONE);
        videoList.setVisibility(View.VISIBLE);
    }

    private void getFeedData() {
        unpackData();
    }

    private void unpackData() {
        // The "null" check ignores case, so "NULL" also counts as missing data.
        if (resultJson == null || resultJson.equalsIgnoreCase("null")) {
            showErrorLoading();
        } else {
            hideErrorLoading();

            try {
                JSONObject resultObject = new JSONObject(resultJson);
                // Throws JSONException when "posts" is missing or is not an array; the catch below
                // handles that.
                posts = resultObject.getJSONArray("posts");

                // Only the first successful parse after a load builds the adapter. Later calls
                // replace the posts field without touching the attached adapter.
                if (!feedLoaded) setFeedAdapter();

            } catch (JSONException e) {
                // Clearing the flag lets the next valid parse build an adapter again.
                feedLoaded = false;
                e.printStackTrace();
                showErrorLoading();
            }
        }
    }


    public void showAboutDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_about, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(view);

        TextView libraries = view.findViewById(R.id.txt_libraries);
        TextView version = view.findViewById(R.id.txt_app_version);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Shown as "v" followed by versionName. If the package lookup fails, the text view
            // keeps its layout text.
            version.setText("v" + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        libraries.setOnClickListener(this::onLicensesClick);
        // A tap anywhere on the dialog content dismisses it.
        view.setOnClickListener(this::onDismissDialogClick);

        activeDialog = alertDialogBuilder.create();
        // ColorDrawable(0) is fully transparent, so only the inflated layout's own background
        // shows.
        activeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        activeDialog.show();
    }


    public void showEditOptionsDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_edit_options, null);

        LinearLayout editPhoto = view.findViewById(R.id.edit_photo);
        LinearLayout editVideo = view.findViewById(R.id.edit_video);
        LinearLayout promoScribblQuick = view.findViewById(R.id.promo_scribbl_quick);

        // A new sheet is made on each call, and the field keeps the latest one so the option
        // handlers can dismiss it.
        editOptionsSheet = new BottomSheetDialog(this, R.style.SheetDialog);
        editOptionsSheet.setContentView(view);

        editPhoto.setOnClickListener(this::onEditPhotoClick);
        promoScribblQuick.setOnClickListener(this::onStickersClick);
        editVideo.setOnClickListener(this::onVideoClick);

        editOptionsSheet.show();
    }

    /**
     * Each option handler follows the same order: set nextIntent, dismiss the sheet, then go
     * through the ad step.
     */
    private void onEditPhotoClick(View view) {
        nextIntent = new Intent(this, PhotoCropActivity.class);
        editOptionsSheet.dismiss();
        showInterstitialThenProceed();
    }

    private void onStickersClick(View view) {
        nextIntent = new Intent(this, VideoProjectsActivity.class);
        nextIntent.putExtra("type", "stickers");
        editOptionsSheet.dismiss();
        showInterstitialThenProceed();
    }

    private void onVideoClick(View view) {
        nextIntent = new Intent(this, VideoProjectsActivity.class);
        nextIntent.putExtra("type", "video");
        editOptionsSheet.dismiss();
        showInterstitialThenProceed();
    }

    private void setFeedAdapter() {
        // Hides the spinner and shows the list before the adapter is attached. isPro is passed so
        // the adapter can depend on purchase state.
        showLoadedSituation();
        feedAdapter = new FeedAdapter(this, posts, selector, isPro);
        videoList.setAdapter(feedAdapter);
        feedLoaded = true;
    }

    private void setLayout() {
        // Pro users get the pro logo, and the buy entry and star are hidden.
        navLogo.setImageResource(isPro ? R.drawable.ic_nav_logo_scribbl_pro : R.drawable.ic_nav_logo_scribbl);
        navBuyText.setVisibility(isPro ? View.GONE : View.VISIBLE);
        followImage.setVisibility(isPro ? View.GONE : View.VISIBLE);
    }

    private void onDismissDialogClick(View view) {
        activeDialog.dismiss();
    }

    private void onStarClick(View view) {
        PremiumHelperUtils.showPremiumOffering(this, "toolbar_star");
    }

    private void onLicensesClick(View view) {
        startActivity(new Intent(this, OssLicensesMenuActivity.class));
        activeDialog.dismiss();
    }

    /**
     * Closes the drawer first, then runs the item action after clickNavigation's delay.
     * navClickTabLand skips the toggle.
     */
    public void navClick(View view) {
        toggleDrawer();
        clickNavigation(view);
    }

    public void navClickTabLand(View view) {
        clickNavigation(view);
    }

    /**
     * Both a dismissed ad and an ad that fails to show lead to the next activity, so the user
     * moves on either way.
     */
    private final FullScreenContentCallback fullScreenContentCallback
            = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            proceedToNextActivity();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull @NotNull AdError adError) {
            proceedToNextActivity();
        }
    };

    void showInterstitialThenProceed(){
        // showInterstitialAd returning false means no ad is shown and the callback will not run,
        // so the next activity is started here.
        if (!PremiumHelperUtils.showInterstitialAd(this, fullScreenContentCallback)){
            proceedToNextActivity();
        }
    }
    private void proceedToNextActivity(){
        startActivity(nextIntent);
    }


    private void clickNavigation(View v) {
        Handler handler = new Handler();
        // The 250 ms delay is longer than the 200 ms drawer close animation that navClick starts,
        // so the action begins after the panel has gone.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Ids that are not listed here do nothing.
                switch (v.getId()) {
                    case R.id.nav_draw_help:
                        ContactSupport.sendEmail(HomeActivityy.this, getString(R.string.telriro_support_email));
                        break;
                    case R.id.nav_draw_share:

                        // Called before the app hands off to the share chooser.
                        PremiumHelperUtils.ignoreNextAppStart();

                        // The store listing address is built from the package name and formatted
                        // into the share_body string.
                        String url = "https://play.google.com/store/apps/details?id=" + getPackageName();

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
                        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_body, url));
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));
                        break;
                    case R.id.nav_draw_rate:
                        PremiumHelperUtils.showRateDialog(getSupportFragmentManager());
                        break;
                    case R.id.nav_draw_buy:
                        PremiumHelperUtils.showPremiumOffering(HomeActivityy.this, "buy_pro_drawer");
                        break;
                    case R.id.nav_draw_about:
                        showAboutDialog();
                        break;
                }

            }
        }, 250);
    }

    /**
     * isShown decides the direction. Opening swaps the icons and slides the panel down, and
     * closing does the reverse.
     */
    private void toggleDrawer() {
        if (drawerView.isShown()) {
            animateHideFill(openDrawerImage, closeDrawerImage);
            animateClosePanel(drawerView, 0);
        } else {
            animateShowFill(openDrawerImage, closeDrawerImage);
            animateOpenPanel(drawerView, 0);
        }
    }

    private void setUpTouchAnimations(View mTargetView) {
        mTargetView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down shrinks the view to 85%, and move or up restores it. The listener returns
                // false, so clicks are still delivered.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startScaleAnimation(v);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        cancelScaleAnimation(v);
                        touchMoved = true;
                        break;
                    // Up restores the scale and clears touchMoved in both branches, ready for the
                    // next gesture.
                    case MotionEvent.ACTION_UP:
                        cancelScaleAnimation(v);
                        if (touchMoved) {
                            touchMoved = false;
                            break;
                        } else {
                            touchMoved = false;
                        }
                        break;
                }
                return false;
            }
        });
    }

    boolean touchMoved = false;

    private void startScaleAnimation(View v) {
        // Resets the animator duration scale first, so the 150 ms runs at real speed even when the
        // system scale is, for example, 0.
        restoreAnimatorScale();
        ObjectAnimator anim = ObjectAnimator.ofFloat(v, "scaleX", 1f, 0.85f);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(v, "scaleY", 1f, 0.85f);
        anim.setDuration(150);
        anim2.setDuration(150);
        anim.setInterpolator(new DecelerateInterpolator());
        anim2.setInterpolator(new DecelerateInterpolator());
        anim.start();
        anim2.start();
    }

    private void cancelScaleAnimation(View v) {
        restoreAnimatorScale();
        ObjectAnimator anim = ObjectAnimator.ofFloat(v, "scaleX", 0.85f, 1f);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(v, "scaleY", 0.85f, 1f);
        anim.setDuration(150);
        anim2.setDuration(150);
        // Overshoot makes the view grow slightly past full size before it settles back at 1.
        anim.setInterpolator(new OvershootInterpolator());
        anim2.setInterpolator(new OvershootInterpolator());
        anim.start();
        anim2.start();
    }

    /**
     * Slides the panel from one screen height above down to 0 over 300 ms. It is made visible when
     * the animation starts, so the slide can be seen.
     */
    private void animateOpenPanel(final View view, long delay) {
        restoreAnimatorScale();
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY", -screenHeight, 0f);
        animatorSet.setDuration(300);
        animatorSet.setStartDelay(delay);
        animatorSet.play(objectAnimator);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });

        animatorSet.start();
    }

    /**
     * Slides the panel up over 200 ms and sets it GONE at the end, so isShown becomes false and
     * the next toggleDrawer opens it.
     */
    private void animateClosePanel(final View view, long delay) {
        restoreAnimatorScale();
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY", 0f, -screenWidth);
        animatorSet.setDuration(200);
        animatorSet.setStartDelay(delay);
        animatorSet.play(objectAnimator);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });

        animatorSet.start();
    }

    /**
     * Called with the open icon as hideView and the close icon as showView. The close icon is
     * scaled to 0 first if it is hidden, so it grows from nothing while the open icon shrinks and
     * is set GONE.
     */
    private void animateShowFill(View hideView, final View showView) {
        restoreAnimatorScale();
        if (!showView.isShown()) {
            showView.animate().scaleY(0).scaleX(0).setDuration(0);
        }
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(hideView, "scaleY", 1f, 0f);
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(hideView, "scaleX", 1f, 0f);
        ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(showView, "scaleY", 0f, 1f);
        ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(showView, "scaleX", 0f, 1f);
        animatorSet.setDuration(150);
        animatorSet.playTogether(objectAnimator4, objectAnimator2, objectAnimator3, objectAnimator);
        animatorSet.setInterpolator(new OvershootInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
                showView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                hideView.setVisibility(View.GONE);
            }
        });

        animatorSet.start();
    }

    /**
     * The mirror of animateShowFill: the open icon grows back while the close icon shrinks and is
     * set GONE at the end.
     */
    private void animateHideFill(final View showView, View hideView) {
        restoreAnimatorScale();
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(showView, "scaleY", 0f, 1f);
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(showView, "scaleX", 0f, 1f);
        ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(hideView, "scaleY", 1f, 0f);
        ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(hideView, "scaleX", 1f, 0f);

        animatorSet.setDuration(150);
        animatorSet.playTogether(objectAnimator4, objectAnimator2, objectAnimator3, objectAnimator);
        animatorSet.setInterpolator(new OvershootInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
                showView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                hideView.setVisibility(View.GONE);
            }
        });

        animatorSet.start();
    }


    /**
     * Returns to the loading state: the spinner shows, the list and error are hidden, and the
     * swipe indicator stops. It then runs unpackData on the reset "null" value, which takes the
     * missing-data branch.
     */
    private void reload() {
        feedLoaded = false;
        errorLayout.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.VISIBLE);
        videoList.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
        resultJson = "null";

        getFeedData();
    }

    /**
     * Each visible item slides left by the screen width and fades to 0.2 alpha. The reload waits
     * for the last item's animation to end.
     */
    private void animateAndReload() {

        // delay between animation start time
        int animDelay = 70;
        // initial delay for first view to animate
        int initialDelay = 300;
        // animation duration
        int animationDuration = 400;

        // An empty list has nothing to animate, so it reloads at once.
        if (mLinearLayoutManager.getItemCount() == 0) {
            reload();
        } else {
            int firstView = mLinearLayoutManager.findFirstVisibleItemPosition();
            // The range runs one position past the last visible item. When findViewByPosition has
            // no view for a position, the call on it throws and the catch reloads straight away.
            int lastView = mLinearLayoutManager.findLastVisibleItemPosition() + 1;
            for (int i = firstView; i <= lastView; i++) {
                try {
                    View view = mLinearLayoutManager.findViewByPosition(i);
                    if (i == lastView) {
                        view.animate()
                                .translationX(-Utils.getScreenWidth(this))
                                .alpha(0.2f)
                                .setDuration(animationDuration)
                                .setStartDelay(initialDelay)
                                .setInterpolator(new AccelerateInterpolator())
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        reload();
                                    }
                                }).start();
                    } else {
                        view.animate()
                                .translationX(-Utils.getScreenWidth(this))
                                .alpha(0.2f)
                                .setDuration(animationDuration)
                                .setStartDelay(initialDelay)
                                .setInterpolator(new AccelerateInterpolator())
                                .start();
                    }
                    // Staggers the starts. For visible positions 2 to 4, the delays are 300, 370
                    // and 440 ms, and position 5 gets 510 ms.
                    initialDelay += animDelay;
                } catch (Exception e) {
                    e.printStackTrace();
                    reload();
                }
            }
        }
    }

    // Forces the animator duration scale back to 1 when the system setting differs
    void restoreAnimatorScale() {
        float currentScale;
        // Gives 0 when the setting is absent. Any value except exactly 1, such as 0 or 0.5,
        // triggers the reset.
        currentScale = Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0);
        if (currentScale != 1) {
            try {
                // setDurationScale is a static method, so it is called through reflection with a
                // null receiver. Any failure is ignored and animations keep the system scale.
                Class c = Class.forName("android.animation.ValueAnimator");
                Method m = c.getMethod("setDurationScale", new Class[]{float.class});
                m.invoke(null, new Object[]{1f});
            } catch (Throwable ignored) {
            }
        }
    }

    @NotNull
    @Override
    public List<BannerContainerConfig> getBannersConfig() {
        // Puts one banner into adContainer, sized by AdHelper for this activity.
        return Collections.singletonList(new BannerContainerConfig(R.id.adContainer, AdHelper.getAdSize(this)));
    }


    /**
     * The body is empty, so calls such as the refresh button's produce no output.
     */
    private void logText(String s) {
    }
}
