/*
 * Runs the home screen: a vertical list of posts that can play video, a slide-down navigation
 * panel, and a floating button that opens a sheet of editing choices. onCreate only binds views
 * and listeners. Each onResume either reloads the feed or fetches it again, then fits the visible
 * controls to the current purchase state. Feed loading always follows one path: reload resets the
 * screen, getFeedData asks ServerData for a JSON string, and unpackData either shows the error
 * layout or builds the adapter, with feedLoaded deciding whether a new adapter is made. The
 * drawer's open or closed state is read from the panel's own visibility rather than kept in a
 * flag.
 */
package com.welledor.ig.activities;

import android.Manifest;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welledor.ig.AppPermissionRequester;
import com.welledor.ig.R;
import com.welledor.ig.ServerData;
import com.welledor.ig.Utils;
import com.welledor.ig.adapters.FeedAdapter;
import com.welledor.ig.base.BaseActivity;
import com.welledor.ig.utils.PhUtils;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telriro.premiumhelper.util.ActivityUtilsKt;

import im.ene.toro.CacheManager;
import im.ene.toro.widget.Container;
import im.ene.toro.widget.PressablePlayerSelector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shared fields below are filled in onCreate and then read by the feed, drawer and dialog
 * code, so none of those helpers may run before onCreate has bound the views.
 */
public class HomeActivity extends BaseActivity {

    FrameLayout drawerToggle;
    ImageView openDrawerIcon, closeDrawerIcon;
    LinearLayout drawerView;
    ImageView followImage;
    /**
     * Read once in onCreate from the default display; the drawer open and close animations use
     * them as slide distances.
     */
    int screenWidth, screenHeight;
    private TextView tvPersonalizedAds;
    LinearLayout feedbackLayout, errorLayout;
    Button refreshButton;
    Container videoList;
    ProgressBar loadingProgress;
    /**
     * Set by each option in the edit sheet just before proceedToNextActivity starts it, so it
     * always holds the most recently chosen target.
     */
    Intent nextIntent;
    /**
     * The "posts" array from the last successful parse; it is passed to a new FeedAdapter only
     * when the feed is being rebuilt.
     */
    JSONArray posts;
    FloatingActionButton addFab;
    private LinearLayoutManager mLinearLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    FeedAdapter feedAdapter;
    private TextView buy_pro;
    private AppPermissionRequester appPermissionRequester;
    /**
     * Runs once the permissions from AppPermissionRequester.getPermissions() are granted after the
     * add button asks for them; a refusal leaves the screen as it is.
     */
    AppPermissionRequester.PermissionCallback permissionCallback = new AppPermissionRequester.PermissionCallback() {
        @Override
        public void permissionGranted() {
            showEditOptionsDialog();
        }

        @Override
        public void permissionRefused() {
        }
    };
    private PressablePlayerSelector selector;
    /**
     * Raw server response. The literal text "null" means no data, and reload writes that value
     * before fetching so a stale payload is never parsed.
     */
    private String resultJson;
    //Debugging
    String logTag = "HomeActivity";
    ImageView navLogo;
    BottomSheetDialog editOptionsDialog;
    SharedPreferences prefs;
    /**
     * Cached purchase state. onResume compares it with PhUtils to notice a purchase or expiry, and
     * it also decides the logo, the buy row, the star icon and the flag handed to FeedAdapter.
     */
    private boolean isPro = false;
    AlertDialog aboutDialog;
    /**
     * True once an adapter has been attached for the current data. reload clears it, and so does a
     * parse failure, so that the next successful unpack builds a fresh adapter.
     */
    boolean feedLoaded = false;
    /**
     * Set by ACTION_MOVE on the star icon and cleared on ACTION_UP; the touch listener is its only
     * user.
     */
    boolean touchMoved = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        EdgeToEdge.enable(this);
        // setTheme and EdgeToEdge.enable are called before super.onCreate so that the theme and
        // the window setup apply before any layout is inflated.
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_home);
        ActivityUtilsKt.handleInsets(this, null, null);
        // Kept as a field so the add button can call request() on it later; the callback opens the
        // edit sheet.
        appPermissionRequester = new AppPermissionRequester(this, AppPermissionRequester.getPermissions(), permissionCallback);
        requestNotificationPermission();

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // This second call replaces the flags from the line above rather than adding to them, so
        // only the light-status-bar flag stays set.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(Color.WHITE);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // The first purchase check. onResume compares against this value, so a purchase made while
        // the activity is paused triggers a full reload.
        isPro = PhUtils.hasActivePurchase();

        prefs = getSharedPreferences("prefs", MODE_PRIVATE);

        feedbackLayout = findViewById(R.id.feedback_layout);
        errorLayout = findViewById(R.id.error_layout);
        refreshButton = findViewById(R.id.refresh_btn);
        videoList = findViewById(R.id.list_videos);
        mLinearLayoutManager = new LinearLayoutManager(this);
        videoList.setLayoutManager(mLinearLayoutManager);
        //Setup Toro Player
        selector = new PressablePlayerSelector(videoList);
        videoList.setPlayerSelector(selector);
        videoList.setCacheManager(CacheManager.DEFAULT);
        // The list stays hidden until setFeedAdapter shows it through showLoadedSituation, so the
        // progress circle or the error layout is what the user sees first.
        videoList.setVisibility(View.GONE);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logText("Refresh Clicked");
                reload();
            }
        });

        loadingProgress = findViewById(R.id.loadingCircle);
        mSwipeRefreshLayout = findViewById(R.id.container);
        // SwipeRefreshLayout
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        mSwipeRefreshLayout.canChildScrollUp();
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Pulling down slides the visible rows away before reloading; an empty list
                // reloads at once.
                animateAndReload();
            }
        });
        drawerView = findViewById(R.id.drawerView);
        buy_pro = drawerView.findViewById(R.id.nav_draw_buy);
        tvPersonalizedAds = drawerView.findViewById(R.id.nav_personalized_ads);
        addFab = findViewById(R.id.fab_add);
        addFab.setOnClickListener(view -> {
           appPermissionRequester.request();

        });
        navLogo = findViewById(R.id.nav_logo);
        navLogo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        openDrawerIcon = findViewById(R.id.img_open_drawer);
        closeDrawerIcon = findViewById(R.id.img_close_drawer);
        followImage = findViewById(R.id.img_follow);
        setUpTouchAnimations(followImage);
        followImage.setOnClickListener(view -> {
            PhUtils.showPremiumOffering(this, "toolbar_star");
        });
        drawerToggle = findViewById(R.id.toggle_nav_drawer);
        drawerToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDrawer();
            }
        });

    }

    //Forces the animator duration scale to 1 so animations run even if disabled in system settings
    void ensureAnimatorScale() {
        // The missing setting defaults to 0, so a device without a stored value also takes the
        // forcing path.
        float scale = android.provider.Settings.Global.getFloat(getContentResolver(), android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        if (scale != 1f) {
            try {
                // ValueAnimator.setDurationScale is reached by reflection and invoked as a static
                // method with a null receiver; any failure, such as the method being absent, is
                // silently ignored and animations then run at the system scale.
                Class.forName("android.animation.ValueAnimator").getMethod("setDurationScale", float.class).invoke(null, 1f);
            } catch (Throwable ignored) {
            }
        }
    }

    private void setUpTouchAnimations(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        startScaleAnimation(view);
                        break;
                    case MotionEvent.ACTION_UP:
                        cancelScaleAnimation(view);
                        if (!touchMoved) {
                            touchMoved = false;
                        } else {
                            touchMoved = false;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Each move event restarts the rebound animation from 0.85, so a drag
                        // makes the icon pulse back toward full size repeatedly.
                        cancelScaleAnimation(view);
                        touchMoved = true;
                        break;
                }

                // Returning false lets the view's click listener still fire, so the premium offer
                // still opens after the press animation.
                return false;
            }
        });
    }

    private void startScaleAnimation(View view) {
        ensureAnimatorScale();
        // Shrinks to 85% over 150 ms from full size each time, whatever the current scale.
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.85f);
        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.85f);
        scaleDownX.setDuration(150);
        scaleDownY.setDuration(150);
        scaleDownX.setInterpolator(new DecelerateInterpolator());
        scaleDownY.setInterpolator(new DecelerateInterpolator());
        scaleDownX.start();
        scaleDownY.start();
    }

    private void cancelScaleAnimation(View view) {
        ensureAnimatorScale();
        // The rebound always starts from 0.85 and ends at 1, and the overshoot interpolator makes
        // it pass slightly beyond full size before settling.
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(view, "scaleX", 0.85f, 1f);
        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(view, "scaleY", 0.85f, 1f);
        scaleDownX.setDuration(150);
        scaleDownY.setDuration(150);
        scaleDownX.setInterpolator(new OvershootInterpolator());
        scaleDownY.setInterpolator(new OvershootInterpolator());
        scaleDownX.start();
        scaleDownY.start();
    }

    private void getFeedData() {
        // ServerData.getAppData returns the payload directly as a string, so parsing follows at
        // once on the same thread.
        resultJson = ServerData.getAppData(this);
        unpackData();
    }

    private void unpackData() {
        // The string "null" is compared without regard to case, so "NULL" also counts as no data
        // and shows the error layout with the retry button.
        if (resultJson.equalsIgnoreCase("null")) {
            showErrorLoading();
        } else {
            hideErrorLoading();
            JSONObject mainObject = null;
            try {
                mainObject = new JSONObject(resultJson);
                // A payload without a "posts" array throws here and takes the error path below,
                // the same as malformed JSON.
                posts = mainObject.getJSONArray("posts");
                // When an adapter already exists, only the posts field is updated and the list
                // keeps its current adapter; onResume relies on this to avoid rebuilding on every
                // return to the screen.
                if (!feedLoaded) {
                    setFeedAdapter();
                }
            } catch (JSONException e) {
                feedLoaded = false;
                e.printStackTrace();
                showErrorLoading();
            }
        }
    }

    private void setFeedAdapter() {
        showLoadedSituation();
        // Detaching the old adapter first lets the list release its current rows before the new
        // FeedAdapter takes over with the shared player selector.
        if (videoList.getAdapter() != null) {
            videoList.setAdapter(null);
        }
        feedAdapter = new FeedAdapter(this, posts, selector, isPro);
        videoList.setAdapter(feedAdapter);
        feedLoaded = true;
    }

    private void reload() {
        // Clearing feedLoaded makes unpackData build a new adapter, which is how a change in
        // purchase state reaches FeedAdapter.
        feedLoaded = false;
        errorLayout.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.VISIBLE);
        videoList.setVisibility(View.GONE);
        // Stops the swipe spinner, since the progress circle now shows the loading state instead.
        mSwipeRefreshLayout.setRefreshing(false);
        // Resets the cached response so that nothing left over from the previous load can be
        // parsed again.
        resultJson = "null";
        getFeedData();
    }

    private void animateAndReload() {
        // With no items there are no rows to slide out, so the reload runs straight away.
        if (mLinearLayoutManager.getItemCount() == 0) {
            reload();
            return;
        }
        int firstVisiblePosition = mLinearLayoutManager.findFirstVisibleItemPosition();
        int lastVisiblePosition = mLinearLayoutManager.findLastVisibleItemPosition();
        // The loop runs one position past the last visible index, and the reload listener is
        // attached to that final position.
        lastVisiblePosition++;
        // Each row starts 70 ms after the one before it. For example, with rows 3 to 6 visible,
        // positions 3 to 7 get delays of 300, 370, 440, 510 and 580 ms; each slide lasts 400 ms,
        // so the reload fires at about 980 ms.
        int delay = 300;
        for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
            try {
                View rowView = mLinearLayoutManager.findViewByPosition(i);
                if (i == lastVisiblePosition) {
                    // Every row slides left by a full screen width while fading to 20% opacity;
                    // only the final position carries the listener that calls reload when its
                    // animation ends.
                    rowView.animate().translationX(-Utils.getScreenWidth(this)).alpha(0.2f).setDuration(400).setStartDelay(delay).setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            reload();
                        }
                    }).start();
                } else {
                    rowView.animate().translationX(-Utils.getScreenWidth(this)).alpha(0.2f).setDuration(400).setStartDelay(delay).setInterpolator(new AccelerateInterpolator()).start();
                }
                delay += 70;
            } catch (Exception e) {
                e.printStackTrace();
                reload();
            }
        }
    }

    private void requestNotificationPermission() {
        // Notification permission exists only on API 33 and above, so older devices skip this
        // request entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
            // This uses a separate requester with no callback, so the result of this request is
            // not observed here.
            AppPermissionRequester appPermissionRequesterBase = new AppPermissionRequester(this, permissions, null);
            if (!appPermissionRequesterBase.hasPermissions()) {
                appPermissionRequesterBase.request();
            }
        }
    }



    @Override
    public void backPressed() {
        // While the drawer panel is on screen, Back closes it instead of doing the base activity's
        // back handling.
        if (drawerView.isShown()) {
            toggleDrawer();
        } else {
            super.backPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // PhUtils.hasActivePurchase is queried again here, so a purchase or expiry that happens
        // while the activity is paused is picked up on return.
        if (isPro != PhUtils.hasActivePurchase()) {
            //refresh if purchase state changed
            isPro = PhUtils.hasActivePurchase();
            prefs.edit().putString("token", "null");
            reload();
        } else {
            //load feed data
            getFeedData();
        }
        // Runs on every resume, after the feed decision, so the visible controls always follow the
        // newest isPro and consent state.
        setLayout();

    }

    private void setLayout() {

        navLogo.setImageResource(isPro ? R.drawable.ic_nav_logo_scribbl_pro : R.drawable.ic_nav_logo_scribbl);
        if (buy_pro != null)
            buy_pro.setVisibility(isPro ? View.GONE : View.VISIBLE);
        if (followImage != null)
            followImage.setVisibility(isPro ? View.GONE : View.VISIBLE);
        if (tvPersonalizedAds != null)
            tvPersonalizedAds.setVisibility(!PhUtils.isConsentAvailable()?View.GONE:View.VISIBLE);

    }


    private void proceedToNextActivity() {
        startActivity(nextIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void navClick(View v) {
        // Closes the drawer first and then runs the action after the 250 ms delay in
        // clickNavigation.
        toggleDrawer();
        clickNavigation(v);
    }

    public void navClickTabLand(View v) {
        // Runs the action without toggling the drawer.
        clickNavigation(v);
    }

    private void clickNavigation(View b) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The view id chooses the action; an id that matches no case does nothing.
                switch (b.getId()) {
                    case R.id.nav_draw_buy:
                        PhUtils.showPremiumOffering(HomeActivity.this, "buy_pro_drawer");
                        break;
                    case R.id.nav_privacy: {
                        PhUtils.showPrivacyPolicy(HomeActivity.this);
                        break;
                    }
                    case R.id.nav_terms: {
                        PhUtils.showTermsAndConditions(HomeActivity.this);
                        break;
                    }
                    case R.id.nav_draw_about:
                        showAboutDialog();
                        break;
                    case R.id.nav_draw_help:
                        PhUtils.sendEmail(HomeActivity.this);
                        break;
                    case R.id.nav_draw_rate:
                        PhUtils.showRateDialog(getSupportFragmentManager());
                        break;
                    case R.id.nav_draw_share:
                        PhUtils.shareMyApp(HomeActivity.this);
                        break;
                    case R.id.nav_personalized_ads: {
                        PhUtils.showConsentDialog(HomeActivity.this);
                        break;
                    }
                }
            }
        }, 250); //handle the navigation action after a 250 ms delay
    }

    private void toggleDrawer() {
        // Drawer state comes from visibility. Opening sets VISIBLE when its animation starts and
        // closing sets GONE only when it ends, so a toggle during the close animation still counts
        // the drawer as open.
        if (drawerView.isShown()) {
            animateHideFill(openDrawerIcon, closeDrawerIcon);
            animateClosePanel(drawerView, 0);
        } else {
            animateShowFill(openDrawerIcon, closeDrawerIcon);
            animateOpenPanel(drawerView, 0);
        }
    }

    private void animateHideFill(View v, final View shyBro) {
        ensureAnimatorScale();
        AnimatorSet animatorSet = new AnimatorSet();
        // v grows from 0 to full scale and becomes visible as the animation starts, while shyBro
        // shrinks to 0 and is set GONE at the end; both run together over 150 ms with overshoot.
        ObjectAnimator scaleUpHideX = ObjectAnimator.ofFloat(v, "scaleY", 0f, 1f);
        ObjectAnimator scaleUpHideY = ObjectAnimator.ofFloat(v, "scaleX", 0f, 1f);
        ObjectAnimator hideShyBroX = ObjectAnimator.ofFloat(shyBro, "scaleY", 1f, 0f);
        ObjectAnimator hideShyBroY = ObjectAnimator.ofFloat(shyBro, "scaleX", 1f, 0f);
        animatorSet.setDuration(150);
        animatorSet.playTogether(hideShyBroY, scaleUpHideY, hideShyBroX, scaleUpHideX);
        animatorSet.setInterpolator(new OvershootInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                v.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                shyBro.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
    }

    private void animateShowFill(View v, final View iGotReplaced) {
        ensureAnimatorScale();
        // If the incoming icon is not on screen, its scale is first snapped to 0 with a
        // zero-length property animation, so it grows from nothing rather than appearing at full
        // size.
        if (!iGotReplaced.isShown())
            iGotReplaced.animate().scaleX(0f).scaleY(0f).setDuration(0);
        AnimatorSet animatorSet = new AnimatorSet();
        // The mirror of animateHideFill: v shrinks and is set GONE at the end, while iGotReplaced
        // grows from 0 and becomes visible at the start.
        ObjectAnimator etHighlightFilled = ObjectAnimator.ofFloat(v, "scaleY", 1f, 0f);
        ObjectAnimator etActualFilled = ObjectAnimator.ofFloat(v, "scaleX", 1f, 0f);
        ObjectAnimator etHiglightCancelled = ObjectAnimator.ofFloat(iGotReplaced, "scaleY", 0f, 1f);
        ObjectAnimator etActualCancelled = ObjectAnimator.ofFloat(iGotReplaced, "scaleX", 0f, 1f);
        animatorSet.setDuration(150);
        animatorSet.playTogether(etActualCancelled, etActualFilled, etHiglightCancelled, etHighlightFilled);
        animatorSet.setInterpolator(new OvershootInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                iGotReplaced.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();

    }

    private void animateOpenPanel(View layout, long delay) {
        ensureAnimatorScale();
        AnimatorSet animatorSet = new AnimatorSet();
        // Slides the panel down from one screen height above its resting place to 0 over 300 ms,
        // decelerating; it becomes visible as the slide begins.
        ObjectAnimator colpasePuller = ObjectAnimator.ofFloat(layout, "translationY", -screenHeight, 0f);
        animatorSet.setDuration(300);
        animatorSet.setStartDelay(delay);
        animatorSet.play(colpasePuller);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                layout.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    private void animateClosePanel(final View layout, long delay) {
        ensureAnimatorScale();
        AnimatorSet animatorSet = new AnimatorSet();
        // Slides the panel upward by screenWidth over 200 ms, accelerating, and hides it only when
        // the animation ends. The next open starts again from -screenHeight.
        ObjectAnimator colpasePuller = ObjectAnimator.ofFloat(layout, "translationY", 0f, -1 * screenWidth);
        animatorSet.setDuration(200);
        animatorSet.setStartDelay(delay);
        animatorSet.play(colpasePuller);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                layout.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
    }

    public void showErrorLoading() {
        // Shows the retry layout and hides the progress circle; the list keeps whatever visibility
        // it already had.
        errorLayout.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);
    }

    public void showLoadedSituation() {
        loadingProgress.setVisibility(View.GONE);
        videoList.setVisibility(View.VISIBLE);
    }

    public void hideErrorLoading() {
        errorLayout.setVisibility(View.GONE);
    }

    private void logText(String str) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    public void showAboutDialog() {
        // The view is inflated with a null parent because the dialog builder attaches it.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_about, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        TextView oss_licences = dialogView.findViewById(R.id.txt_libraries);
        TextView appVersion = dialogView.findViewById(R.id.txt_app_version);
        try {
            // The version label is read from this app's own package info; if the lookup fails, the
            // label keeps its text from the layout.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion.setText("v" + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // These listeners use the aboutDialog field, which is assigned below before show, so it is
        // set by the time any click can arrive.
        oss_licences.setOnClickListener(view -> {
            Intent intent = new Intent(HomeActivity.this, OssLicensesMenuActivity.class);
            startActivity(intent);
            aboutDialog.dismiss();
        });
        // A tap anywhere on the dialog content closes it.
        dialogView.setOnClickListener(view -> aboutDialog.dismiss());
        aboutDialog = builder.create();
        // A transparent window background leaves the inflated layout to draw the visible shape of
        // the dialog.
        aboutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        aboutDialog.show();
    }

    public void showEditOptionsDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_options, null);
        LinearLayout photoScribblQuick = dialogView.findViewById(R.id.edit_photo);
        LinearLayout videoScribbl = dialogView.findViewById(R.id.edit_video);
        LinearLayout stickerScribblQuick = dialogView.findViewById(R.id.promo_scribbl_quick);
        // A new sheet is created on every call and stored in editOptionsDialog, which the option
        // listeners dismiss.
        editOptionsDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        editOptionsDialog.setContentView(dialogView);
        stickerScribblQuick.setOnClickListener(view -> {
            // Opens the projects screen with "type" set to "stickers"; the video option uses the
            // same screen with "video".
            nextIntent = new Intent(this, VideoProjectsActivity.class);
            nextIntent.putExtra("type", "stickers");
            proceedToNextActivity();
        });

        photoScribblQuick.setOnClickListener(view -> {
            // The photo option opens the crop screen with no extras.
            nextIntent = new Intent(this, PhotoCropActivity.class);
            editOptionsDialog.dismiss();
            proceedToNextActivity();
        });
        videoScribbl.setOnClickListener(view -> {
            nextIntent = new Intent(this, VideoProjectsActivity.class);
            nextIntent.putExtra("type", "video");
            editOptionsDialog.dismiss();
            proceedToNextActivity();
        });
        editOptionsDialog.show();

    }


}
