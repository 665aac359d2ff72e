/*
 * Runs the app's home screen: it fetches a JSON feed in the background, shows its posts in an
 * auto-playing video list, and manages banner and interstitial ads, in-app purchase status, a
 * slide-down drawer and a periodic feedback prompt. onCreate only binds views and listeners. Each
 * onResume starts a billing connection whose callback sets isPro, picks the drawer logo, refreshes
 * ads and starts a LongOperation fetch. That fetch stores its result in resultJson and calls
 * unpackData. unpackData builds the adapter once, then reads the version and offer fields into
 * fields and prefs. From the add button, the flow is permission check, then edit dialog, then
 * nextIntent, then showInterstitialAd, and finally the activity starts once any ad has closed.
 */
package com.welledor.ig;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import im.ene.toro.CacheManager;
import im.ene.toro.widget.Container;
import im.ene.toro.widget.PressablePlayerSelector;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class HomeActivity extends AppCompatActivity {

    AdView adView;
    AdRequest adRequest;
    /**
     * Created lazily in initializeAds and reused for the activity's life; after each close it is
     * reloaded so the next edit choice can show one.
     */
    InterstitialAd interstitialAd;

    LinearLayout drawerView, feedbackLayout;
    FrameLayout toggleNavDrawer;
    TextView navBuyText;
    LinearLayout errorLayout;
    Button refreshButton;

    /**
     * Captured once in onCreate from the default display in pixels; the drawer slide animations
     * use them as their travel distances.
     */
    int screenWidth, screenHeight;
    private LinearLayoutManager mLinearLayoutManager;

    /**
     * Index 0 is write and index 1 is read storage access; the add button accepts either one being
     * granted.
     */
    String[] permissions = new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};

    ProgressBar loadingCircle;
    Container videoList;

    /**
     * On grant the edit dialog opens straight away; on refusal nothing happens, so the next tap on
     * the add button asks again.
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

    BillingClient billingClient;
    FeedAdapter feedAdapter;
    FloatingActionButton addFab;
    ImageView openDrawerIcon, closeDrawerIcon, giveawayIcon;
    ImageView navLogo;

    String logTag = "HomeActivity";
    /**
     * Holds the string "null" as a no-data marker: reload sets it before fetching, and
     * LongOperation overwrites it with the trimmed response before unpackData checks it.
     */
    private String resultJson;
    /**
     * Becomes true once an adapter is attached. unpackData builds the adapter only while this is
     * false, so the second fetch started by billing does not replace the list; reload and parse
     * errors set it back to false.
     */
    boolean feedLoaded = false;

    /**
     * The values "null" and "0" mean no active offer; unpackData writes both to prefs after every
     * successful parse.
     */
    String offerMessage = "null";
    String offerPercent = "0";

    /**
     * These are kept in fields because their click lambdas are created before the dialog exists
     * and read the field only when clicked.
     */
    AlertDialog editOptionsDialog, aboutDialog, proDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate and setContentView so that the inflated
        // layout uses it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_home);

        // Must run before the add button's checkPermission calls and before any permission result
        // is forwarded to Nammu.
        Nammu.init(this);

        // The ad SDK is initialised here; ads themselves load later in initializeAds from onResume
        // and the billing callback.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        adView = (AdView) findViewById(R.id.adView);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Color.WHITE);
        }

        /**
         * INITIALISE VIEWS
         */
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // Assigned here, before onResume, because setUpFeedbackLayout, setCtype and
        // sendTokenToServer all read it.
        prefs = getSharedPreferences("prefs", MODE_PRIVATE);

        feedbackLayout = (LinearLayout) findViewById(R.id.feedback_layout);
        errorLayout = (LinearLayout) findViewById(R.id.error_layout);
        refreshButton = (Button) findViewById(R.id.refresh_btn);
        // The list stays hidden until showLoadedSituation. The same PressablePlayerSelector is
        // later handed to FeedAdapter, so the container and the adapter share one idea of which
        // player is active.
        videoList = (Container) findViewById(R.id.list_videos);
        mLinearLayoutManager = new LinearLayoutManager(this);
        videoList.setLayoutManager(mLinearLayoutManager);
        selector = new PressablePlayerSelector(videoList);
        videoList.setPlayerSelector(selector);
        videoList.setCacheManager(CacheManager.DEFAULT);
        videoList.setVisibility(View.GONE);

        // The error layout's button reloads at once, without the slide-out animation used by
        // pull-to-refresh.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logText("Refresh Clicked");
                reload();
            }
        });

        loadingCircle = (ProgressBar) findViewById(R.id.loadingCircle);

        mSwipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.container);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        mSwipeRefreshLayout.canChildScrollUp();
        // Pull-to-refresh slides the visible rows off screen before reloading; reload then stops
        // the swipe indicator.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                animateAndReload();
            }
        });

        drawerView = (LinearLayout) findViewById(R.id.drawerView);
        // The drawer starts hidden; toggleDrawer and onBackPressed use its isShown state to decide
        // which way to animate.
        drawerView.setVisibility(View.GONE);

        navBuyText = (TextView) drawerView.findViewById(R.id.nav_draw_buy);

        addFab = (FloatingActionButton) findViewById(R.id.fab_add);
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Nammu.checkPermission(permissions[0]) || Nammu.checkPermission(permissions[1]))
                    showEditOptionsDialog();
                else Nammu.askForPermission(HomeActivity.this, permissions, permissionCallback);
            }
        });

        navLogo = (ImageView) findViewById(R.id.nav_logo);

        openDrawerIcon = (ImageView) findViewById(R.id.img_open_drawer);
        closeDrawerIcon = (ImageView) findViewById(R.id.img_close_drawer);

        giveawayIcon = (ImageView) findViewById(R.id.img_giveaway);
        // Opens WebActivity and passes the page address in the "url" extra, as the feedback and
        // libraries links do.
        giveawayIcon.setOnClickListener(view -> {
            Intent intent = new Intent(HomeActivity.this, WebActivity.class);
            intent.putExtra("url", "http://appcontrol.example/scribbl/giveaway.html");
            startActivity(intent);
        });

        toggleNavDrawer = (FrameLayout) findViewById(R.id.toggle_nav_drawer);
        toggleNavDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer();
            }
        });

    }

    SharedPreferences prefs;
    /**
     * feedbackState works as a small state machine. In state 0 the first question shows; Yes moves
     * to 1, the rate prompt, and No moves to 2, the feedback prompt. In state 1 or 2, Yes records
     * feedbackGiven and opens the target, while No resets the open counter. The value is not reset
     * between resumes, so it carries over within one activity instance.
     */
    int feedbackState = 0; // 0 for feedback layout
    // 1 for rate us, 2 for feedback

    private void setUpFeedbackLayout() {
        // The layout is hidden first so it stays hidden whenever the counter check fails. This
        // runs on every resume and re-registers the listeners each time.
        feedbackLayout.setVisibility(View.GONE);
        if (shouldShowFeedbackLayout()) {
            feedbackLayout.setVisibility(View.VISIBLE);
            TextView title = (TextView) findViewById(R.id.feedback_title);
            TextView yes = (TextView) findViewById(R.id.feedback_yes);
            TextView no = (TextView) findViewById(R.id.feedback_no);
            yes.setOnClickListener(view -> {
                if (feedbackState == 0) {
                    feedbackState = 1;
                    title.setText(getString(R.string.rate_us));
                    yes.setText(getString(R.string.sure));
                    no.setText(getString(R.string.no));
                } else if (feedbackState == 1) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("feedbackGiven", true);
                    editor.apply();
                    feedbackLayout.setVisibility(View.GONE);
                    openGooglePlay();
                } else if (feedbackState == 2) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("feedbackGiven", true);
                    editor.apply();
                    feedbackLayout.setVisibility(View.GONE);
                    openFeedbackActivity();
                }
            });

            no.setOnClickListener(view -> {
                if (feedbackState == 0) {
                    feedbackState = 2;
                    title.setText(getString(R.string.feedback));
                    yes.setText(getString(R.string.sure));
                    no.setText(getString(R.string.no));
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("opens", 0);
                    editor.apply();
                    feedbackLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The counter rises by one on each call until it reaches 10. From then on it stays frozen, and
     * the prompt shows on every resume until feedbackGiven is true or No resets the count. Once
     * feedbackGiven is set, the count simply keeps rising and the result is always false.
     */
    private boolean shouldShowFeedbackLayout() {
        boolean should = false;
        int opens = prefs.getInt("opens", 0);
        boolean feedbackGiven = prefs.getBoolean("feedbackGiven", false);
        if (opens >= 10 && !feedbackGiven) {
            should = true;
        } else {
            opens++;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("opens", opens);
            editor.apply();
        }
        return should;
    }

    /**
     * A new token is requested when the stored token is the "null" marker or when the "sentType"
     * flag is false; setCtype clears the token whenever the purchase type changes.
     */
    private void sendTokenToServer() {
        String token = prefs.getString("token", "null");
        boolean sentTokenToServer = prefs.getBoolean("sentType", false);
        if (token.equalsIgnoreCase("null") || !sentTokenToServer) {
            try {
                // The request is asynchronous. On failure the error is logged and nothing is
                // stored, so the token stays "null" and the next setCtype call tries again.
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                if (!task.isSuccessful()) {
                                    logText("getInstanceId failed " + task.getException());
                                    return;
                                }

                                // Get new Instance ID token
                                String token = task.getResult().getToken();
                                logText("Token is : " + token);
                                // The token is saved before JsonData is called, so it is already
                                // in prefs when the hand-off happens.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("token", token);
                                editor.apply();
                                new JsonData(HomeActivity.this).sendTokenToServer(false);
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showEditOptionsDialog() {
        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_edit_options, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogLayout);

        LinearLayout editPhotoLayout = (LinearLayout) dialogLayout.findViewById(R.id.edit_photo);
        LinearLayout editVideoLayout = (LinearLayout) dialogLayout.findViewById(R.id.edit_video);
        // Each choice assigns nextIntent before calling showInterstitialAd, because every path
        // there ends in proceedToNextActivity, which starts nextIntent.
        editPhotoLayout.setOnClickListener((View v) -> {
            nextIntent = new Intent(HomeActivity.this, ImageCropActivity.class);
            editOptionsDialog.dismiss();
            showInterstitialAd();
        });
        editVideoLayout.setOnClickListener((View v) -> {
            nextIntent = new Intent(HomeActivity.this, VideoProjectsActivity.class);
            editOptionsDialog.dismiss();
            showInterstitialAd();
        });

        editOptionsDialog = dialogBuilder.create();
        // The transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        editOptionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        editOptionsDialog.show();
    }

    public void showProDialog() {
        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_unlock_pro, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogLayout);
        Button btn_buy = (Button) dialogLayout.findViewById(R.id.btn_buy);
        btn_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before BuyProActivity starts, so it is not left open
                // when the user returns.
                proDialog.dismiss();
                Intent intent = new Intent(HomeActivity.this, BuyProActivity.class);
                startActivity(intent);
            }
        });
        proDialog = dialogBuilder.create();
        proDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        proDialog.show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding the result lets Nammu call permissionCallback, which opens the edit dialog on
        // grant.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Resets the screen to a loading state: the error view and the list are hidden, the spinner is
     * shown, and the swipe indicator is stopped. It then marks resultJson as empty and starts a
     * new fetch. Because feedLoaded is cleared, the next successful parse attaches a fresh
     * adapter.
     */
    private void reload() {
        feedLoaded = false;
        errorLayout.setVisibility(View.GONE);
        loadingCircle.setVisibility(View.VISIBLE);
        videoList.setVisibility(View.GONE);

        mSwipeRefreshLayout.setRefreshing(false);

        resultJson = "null";
        new LongOperation().execute("");
    }

    /**
     * With no items it reloads at once. Otherwise each row from the first visible one to one past
     * the last visible one slides left while fading, with the delay growing 70 ms per row; only
     * the final row's end listener calls reload. For example, rows 0 to 2 visible gives positions
     * 0 to 3 with start delays of 300, 370, 440 and 510 ms. A position with no view throws, which
     * is caught and reloads immediately.
     */
    private void animateAndReload() {
        if (mLinearLayoutManager.getItemCount() == 0) {
            reload();
            return;
        }

        int delay = 300;
        int first = mLinearLayoutManager.findFirstVisibleItemPosition();
        int last = mLinearLayoutManager.findLastVisibleItemPosition() + 1;

        for (int i = first; i <= last; i++) {
            try {
                View view = mLinearLayoutManager.findViewByPosition(i);
                if (i == last) {
                    view.animate().translationX(-Utils.getScreenWidth(this)).alpha(0.2f).setDuration(400)
                            .setStartDelay(delay).setInterpolator(new AccelerateInterpolator())
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    reload();
                                }
                            })
                            .start();
                } else {
                    view.animate().translationX(-Utils.getScreenWidth(this)).alpha(0.2f).setDuration(400)
                            .setStartDelay(delay).setInterpolator(new AccelerateInterpolator()).start();
                }
                delay = delay + 70;
            } catch (Exception e) {
                e.printStackTrace();
                reload();
            }
        }
    }

    /**
     * The drawer is closed first, and the 250 ms delay lets its 200 ms close animation play before
     * the chosen screen or dialog appears. The clicked view's id selects the action.
     */
    public void navClick(final View v) {
        toggleDrawer();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (v.getId()) {
                    case R.id.nav_draw_help:
                        openFeedbackActivity();
                        break;
                    case R.id.nav_draw_rate:
                        openGooglePlay();
                        break;
                    case R.id.nav_draw_share:
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_body));
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
                        break;
                    case R.id.nav_draw_about:
                        showAboutDialog();
                        break;
                    case R.id.nav_draw_insta:
                        // Opens the profile page with a plain VIEW intent, so whichever installed
                        // app or browser handles the link takes it.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.instagram.com/example_app")));
                        break;
                    case R.id.nav_draw_buy:
                        openBuyProActivity();
                        break;
                }
            }
        }, 250);
    }

    private void openFeedbackActivity() {
        Intent intent = new Intent(HomeActivity.this, WebActivity.class);
        intent.putExtra("url", "http://appcontrol.example/scribbl/feedback.html");
        startActivity(intent);
    }

    private void openBuyProActivity() {
        Intent intent = new Intent(this, BuyProActivity.class);
        startActivity(intent);
    }

    /**
     * Uses a plain VIEW intent on a web address, so whichever browser or store app handles it
     * opens the rating page.
     */
    public void openGooglePlay() {
        String url = "http://rate.example/app";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    public void showAboutDialog() {
        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_about, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogLayout);
        TextView librariesText = (TextView) dialogLayout.findViewById(R.id.txt_libraries);
        TextView versionText = (TextView) dialogLayout.findViewById(R.id.txt_app_version);
        // If the package lookup fails, the error is only printed and the version text keeps its
        // layout default.
        try {
            String version = "v" + getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        librariesText.setOnClickListener(view -> {
            Intent intent = new Intent(HomeActivity.this, WebActivity.class);
            intent.putExtra("url", "http://appcontrol.example/scribbl/libraries.html");
            startActivity(intent);
            aboutDialog.dismiss();
        });

        // Tapping anywhere on the dialog's layout dismisses it.
        dialogLayout.setOnClickListener(view -> aboutDialog.dismiss());
        aboutDialog = dialogBuilder.create();
        aboutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        aboutDialog.show();
    }

    //Separate Thread
    private class LongOperation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String container = new JsonData(HomeActivity.this).getAppData();
            return container;
        }

        @Override
        protected void onPostExecute(String result) {
            // Trimming removes surrounding whitespace so the "null" marker check and the JSON
            // parse see the bare text.
            result = result.trim();
            resultJson = result;
            HomeActivity.this.unpackData();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * The "null" marker shows the error view; anything else is parsed. A missing key or malformed
     * JSON ends in the catch block, which shows the error view and clears feedLoaded so the next
     * load rebuilds the adapter.
     */
    private void unpackData() {
        logText("unpackData: " + resultJson);
        if (resultJson.equalsIgnoreCase("null")) {
            showErrorLoading();
        } else {
            hideErrorLoading();
            try {
                JSONObject rootObj = new JSONObject(resultJson);
                // posts is replaced on every load, but an existing adapter keeps the array it was
                // built with, because feedLoaded skips setFeedAdapter.
                posts = rootObj.getJSONArray("posts");
                if (!feedLoaded) {
                    setFeedAdapter();
                }

                int version = Integer.parseInt(rootObj.getString("version"));
                // A server version above 18 triggers the update dialog: "19" shows it, while "18"
                // or lower does not. The only button opens the rating page.
                if (version > 18) {
                    new AlertDialog.Builder(HomeActivity.this)
                            .setMessage(getString(R.string.update_message))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(getString(R.string.continue_text), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openGooglePlay();
                                }
                            }).show();
                }

                JSONArray offers = rootObj.getJSONArray("offers");
                // Only the first entry of offers is read. Its "active" value counts as true when
                // it equals "true" in any letter case.
                JSONObject offer = offers.getJSONObject(0);
                boolean isActive = offer.getString("active").equalsIgnoreCase("true") ? true : false;
                if (isActive) {
                    offerMessage = offer.getString("message");
                    offerPercent = offer.getString("percentage");
                } else {
                    offerMessage = "null";
                    offerPercent = "0";
                }
                logText("offerMessage : " + offerMessage);
                logText("offerPercent : " + offerPercent);
                // This local variable shadows the field, but it opens the same "prefs" file.
                SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                prefs.edit().putString("offerMessage", offerMessage).apply();
                prefs.edit().putString("offerPercent", offerPercent).apply();
            } catch (JSONException e) {
                feedLoaded = false;
                e.printStackTrace();
                showErrorLoading();
            }
        }
    }

    JSONArray posts;

    private PressablePlayerSelector selector;

    /**
     * The isPro value at build time is passed to the adapter. A later billing result does not
     * reach an adapter that has already been built, because feedLoaded blocks a rebuild.
     */
    private void setFeedAdapter() {
        showLoadedSituation();
        feedAdapter = new FeedAdapter(this, posts, selector, isPro);
        videoList.setAdapter(feedAdapter);
        feedLoaded = true;
    }

    public void showLoadedSituation() {
        loadingCircle.setVisibility(View.GONE);
        videoList.setVisibility(View.VISIBLE);
    }

    /**
     * The spinner is hidden but the list's visibility is left as it was.
     */
    public void showErrorLoading() {
        errorLayout.setVisibility(View.VISIBLE);
        loadingCircle.setVisibility(View.GONE);
    }

    public void hideErrorLoading() {
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * isShown is true as soon as the open animation starts, because the drawer becomes visible in
     * its start listener. When open, the close icon shrinks back to the open icon and the panel
     * slides up; otherwise the reverse happens.
     */
    private void toggleDrawer() {
        if (drawerView.isShown()) {
            animateHideFill(openDrawerIcon, closeDrawerIcon);
            animateClosePanel(drawerView, 0);
        } else {
            animateShowFill(openDrawerIcon, closeDrawerIcon);
            animateOpenPanel(drawerView, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Billing is asynchronous, so initializeAds here runs with the previous isPro value (false on
     * first launch). The billing callback then calls initializeAds again with the real value.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initializeBilling();
        initializeAds();
        setUpFeedbackLayout();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; it leaves the activity only when the drawer is hidden.
        if (drawerView.isShown()) {
            toggleDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The client is built once and reused, but startConnection runs on every resume. The purchase
     * update listener ignores updates, so pro status is only re-read on the next successful
     * connection.
     */
    private void initializeBilling() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(this)
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {

                        }
                    })
                    .build();
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Response code 0 is the billing library's OK code. Any other code leaves isPro,
                // the logo and the feed untouched; only success and disconnection start a fetch.
                if (responseCode == 0) {
                    logText("BillingSetupFinished");
                    if (userHasProAccess()) {
                        isPro = true;
                        navLogo.setImageResource(R.drawable.ic_nav_logo_scribbl_pro);
                    } else {
                        isPro = false;
                        navLogo.setImageResource(R.drawable.ic_nav_logo_scribbl);
                    }
                    initializeAds();
                    new LongOperation().execute("");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // On disconnection the user is treated as non-pro, but the feed is still fetched.
                isPro = false;
                navLogo.setImageResource(R.drawable.ic_nav_logo_scribbl);
                new LongOperation().execute("");
            }
        });
    }

    /**
     * Stays false until billing reports a purchase. initializeAds, showInterstitialAd and
     * setFeedAdapter all read it.
     */
    boolean isPro = false;

    /**
     * For non-pro users the banner is shown and loaded with a request built once. The interstitial
     * is created once and loaded only if it is not already loaded, so repeated resumes do not
     * throw away a ready ad. For pro users only the banner is hidden; the interstitial is left as
     * it is.
     */
    private void initializeAds() {
        if (!isPro) {
            adView.setVisibility(View.VISIBLE);
            if (adRequest == null) {
                adRequest = new AdRequest.Builder()
                        .addTestDevice("612AD911E3FCF3170BE20FF4620B26A7")
                        .build();
            }
            adView.loadAd(adRequest);
            if (interstitialAd == null) {
                interstitialAd = new InterstitialAd(HomeActivity.this);
                interstitialAd.setAdUnitId(getString(R.string.interstitialId));
            }
            if (!interstitialAd.isLoaded()) {
                interstitialAd.loadAd(new AdRequest.Builder()
                        .addTestDevice("612AD911E3FCF3170BE20FF4620B26A7")
                        .build());
            }
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Pro users go straight to nextIntent. Non-pro users see a loaded interstitial first and
     * continue when it closes, and the next one is preloaded at that point. If nothing is loaded
     * they continue at once. Any exception is only printed, and then no activity starts.
     */
    void showInterstitialAd() {
        try {
            if (isPro) {
                proceedToNextActivity();
            } else {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            proceedToNextActivity();
                            interstitialAd.loadAd(new AdRequest.Builder()
                                    .addTestDevice("417B060CF12966522C8B91C0A2156BAB")
                                    .build());
                        }
                    });
                } else {
                    logText("The interstitial wasn't loaded yet.");
                    proceedToNextActivity();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by the edit dialog's choices and read only by proceedToNextActivity, so it holds the
     * most recent choice.
     */
    Intent nextIntent;

    private void proceedToNextActivity() {
        startActivity(nextIntent);
    }

    /**
     * In-app purchases are checked before subscriptions, and the first match wins. A lifetime
     * purchase hides the buy text; a monthly subscription shows "UPGRADE PRO"; with neither, the
     * text shows "BUY PRO" and the type becomes 0. Each branch also calls setCtype, which may
     * trigger a token upload.
     */
    private boolean userHasProAccess() {

        List<Purchase> purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
        // getPurchasesList can return null, for example when the query fails, so each loop is
        // guarded and null counts as no purchases.
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                String purchaseId = purchase.getSku();
                if (purchaseId.equalsIgnoreCase("com.welledor.ig.onetime")) {
                    logText("userHasLifetimeAccess true");
                    setCtype(1);
                    navBuyText.setVisibility(View.GONE);
                    return true;
                }
            }
        }

        purchases = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();

        if (purchases != null) {
            for (Purchase purchase : purchases) {
                String purchaseId = purchase.getSku();
                if (purchaseId.equalsIgnoreCase("com.welledor.ig.monthly")) {
                    logText("userHasSubscriptionAccess true");
                    setCtype(1);
                    navBuyText.setVisibility(View.VISIBLE);
                    navBuyText.setText("UPGRADE PRO");
                    return true;
                }
            }
        }
        setCtype(0);
        navBuyText.setVisibility(View.VISIBLE);
        navBuyText.setText("BUY PRO");
        logText("userHasProAccess false");
        return false;
    }

    /**
     * When the stored type changes, for example from 0 to 1, the token is reset to the "null"
     * marker so that sendTokenToServer fetches and sends a new one. commit writes synchronously,
     * so the change is saved before sendTokenToServer reads prefs.
     */
    private void setCtype(int ctype) {
        SharedPreferences.Editor editor = prefs.edit();
        int oldType = prefs.getInt("type", 0);
        if (oldType != ctype) {
            editor.putString("token", "null");
        }
        editor.putInt("type", ctype);
        editor.commit();
        sendTokenToServer();
    }

    /**
     * Reads the global animator duration scale, using 0 if the setting is absent. When the scale
     * is not 1, it calls ValueAnimator's setDurationScale through reflection to force 1 in this
     * process, so the drawer animations run at their coded lengths. If the call is unavailable,
     * the system scale is kept.
     */
    void restoreAnimatorDurationScale() {
        float scale = Settings.Global.getFloat(getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 0.0f);
        if (scale != 1.0f) {
            try {
                Class<?> clazz = Class.forName("android.animation.ValueAnimator");
                Method setScale = clazz.getMethod("setDurationScale", float.class);
                setScale.invoke(null, 1.0f);
            } catch (Throwable t) {
                // hidden API may be unavailable; keep the system scale
            }
        }
    }

    /**
     * Called with the open icon first and the close icon second. The open icon shrinks from 1 to 0
     * and becomes gone at the end, while the close icon is made visible at the start and grows
     * from 0 to 1. All four scales run together for 150 ms with overshoot.
     */
    private void animateShowFill(View invisibleView, View visibleView) {
        restoreAnimatorDurationScale();

        // A hidden target is snapped to scale 0 first, so it does not flash at full size when it
        // becomes visible at the start of the animation.
        if (visibleView.isShown() == false) {
            visibleView.animate().scaleY(0).scaleX(0).setDuration(0);
        }

        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scalE1 = ObjectAnimator.ofFloat(invisibleView, "scaleY", 1f, 0f);
        ObjectAnimator scalE2 = ObjectAnimator.ofFloat(invisibleView, "scaleX", 1f, 0f);
        ObjectAnimator scalE3 = ObjectAnimator.ofFloat(visibleView, "scaleY", 0f, 1f);
        ObjectAnimator scalE4 = ObjectAnimator.ofFloat(visibleView, "scaleX", 0f, 1f);

        set.setDuration(150);
        set.playTogether(scalE4, scalE2, scalE3, scalE1);
        set.setInterpolator(new OvershootInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                visibleView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                invisibleView.setVisibility(View.GONE);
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
     * Also called with the open icon first and the close icon second. Here the first view grows
     * from 0 to 1 and is made visible at the start, and the second shrinks and becomes gone at the
     * end, which restores the open icon.
     */
    private void animateHideFill(View visibleView, View invisibleView) {
        restoreAnimatorDurationScale();

        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scalE1 = ObjectAnimator.ofFloat(visibleView, "scaleY", 0f, 1f);
        ObjectAnimator scalE2 = ObjectAnimator.ofFloat(visibleView, "scaleX", 0f, 1f);
        ObjectAnimator scalE3 = ObjectAnimator.ofFloat(invisibleView, "scaleY", 1f, 0f);
        ObjectAnimator scalE4 = ObjectAnimator.ofFloat(invisibleView, "scaleX", 1f, 0f);

        set.setDuration(150);
        set.playTogether(scalE4, scalE2, scalE3, scalE1);
        set.setInterpolator(new OvershootInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                visibleView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                invisibleView.setVisibility(View.GONE);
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
     * Slides the panel from its resting place upward by screenWidth pixels over 200 ms with
     * acceleration, and sets it to gone only at the end. isShown therefore stays true while the
     * panel is moving.
     */
    private void animateClosePanel(View v, long startDelay) {
        restoreAnimatorDurationScale();

        AnimatorSet set = new AnimatorSet();
        ObjectAnimator slide = ObjectAnimator.ofFloat(v, "translationY", 0, -screenWidth);

        set.setDuration(200);
        set.setStartDelay(startDelay);
        set.play(slide);
        set.setInterpolator(new AccelerateInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                v.setVisibility(View.GONE);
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
     * Starts the panel screenHeight pixels above its place and decelerates it to 0 over 300 ms.
     * For example, with a height of 1920 it starts at -1920. It is made visible at the start, so
     * it never appears at its final spot before moving.
     */
    private void animateOpenPanel(View v, long startDelay) {
        restoreAnimatorDurationScale();

        AnimatorSet set = new AnimatorSet();
        ObjectAnimator slide = ObjectAnimator.ofFloat(v, "translationY", -screenHeight, 0);

        set.setDuration(300);
        set.setStartDelay(startDelay);
        set.play(slide);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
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
     * The body is empty, so every logText call has no effect and none of the logged values are
     * output.
     */
    private void logText(String string) {
    }
}
