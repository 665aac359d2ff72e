/*
 * Sells the pro upgrade through the Play Billing client, either as a monthly subscription or as a
 * one-time unlock. Each resume, and each tap on the restore button, reconnects billing and checks
 * what the user owns. The screen then closes, shows only the one-time price to subscribers, or
 * queries both prices. The purchase buttons stay hidden until a price reply fills their
 * SkuDetails. Purchase results come back through onPurchasesUpdated, which records the purchase
 * type in shared preferences, asks a server to cancel a subscription that the one-time unlock
 * replaces, and reconnects billing to refresh the screen.
 */
package com.welledor.ig;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyProActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    private boolean testing = false;
    ImageView backButton, restoreButton;
    Button buyButton, subButton;
    TextView offerText, giveawayText;
    List<String> subSkus, oneTimeSkus;
    /**
     * Filled by updatePrices from the price replies, and the purchase buttons launch their billing
     * flows with these, so a flow needs the matching reply to have arrived first.
     */
    SkuDetails subDetails, oneTimeDetails;
    boolean touchMoved = false;
    /**
     * True between startConnection and either setup callback, so repeated resumes or restore taps
     * don't start overlapping connections.
     */
    boolean initializing = false;
    String monthlySku = "com.welledor.ig.monthly";
    String oneTimeSku = "com.welledor.ig.onetime";
    /**
     * lifetimeToken and subToken are captured as side effects of the ownership checks; requestBody
     * holds the JSON that cancelOperation sends from its background thread.
     */
    String lifetimeToken, subToken, offerMessage, offerPercent, requestBody;
    private BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_buy_pro);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Color.WHITE);
        }
        subSkus = new ArrayList<>();
        oneTimeSkus = new ArrayList<>();
        SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // The literal string "null" marks that there is no current offer, and updatePrices
        // compares against it before showing offer text.
        offerMessage = prefs.getString("offerMessage", "null");

        // Kept as a string and parsed with Integer.parseInt only when an offer message is present.
        offerPercent = prefs.getString("offerPercent", "0");

        subSkus.add(monthlySku);
        oneTimeSkus.add(oneTimeSku);
        offerText = findViewById(R.id.txt_off);
        offerText.setVisibility(View.GONE);
        giveawayText = findViewById(R.id.txt_giveaway);
        giveawayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webIntent = new Intent(BuyProActivity.this, WebActivity.class);
                webIntent.putExtra("url", "http://appcontrol.example/giveaway.html");
                startActivity(webIntent);
            }
        });
        backButton = findViewById(R.id.nav_back);
        backButton.setOnClickListener(v -> finish());

        restoreButton = findViewById(R.id.nav_restore);
        // Restore just reruns the billing check, which re-reads the purchases the client already
        // holds.
        restoreButton.setOnClickListener(v -> initializeBilling());

        setUpTouchAnimations(restoreButton);

        buyButton = findViewById(R.id.btn_buy);
        // A subscriber is warned first, because buying the one-time unlock makes
        // onPurchasesUpdated cancel the subscription.
        buyButton.setOnClickListener(v -> {
            if (userHasSubscriptionAccess()) {
                showSubToBuyPurchaseConfirmation();
            } else {
                purchaseOneTime();
            }
        });

        subButton = findViewById(R.id.btn_sub);
        // Subscribers see this button labelled as already subscribed, and their taps do nothing;
        // for everyone else, subDetails comes from the price reply that made the button visible.
        subButton.setOnClickListener(v -> {
            if (!userHasSubscriptionAccess()) {
                BillingFlowParams flow = BillingFlowParams.newBuilder()
                        .setSkuDetails(subDetails)
                        .build();
                billingClient.launchBillingFlow(this, flow);
            }
        });
    }

    /**
     * Shrinks the view to 60% on press and springs it back on release or on any move; touchMoved
     * is set on move and cleared on release. Returning false leaves the event unconsumed, so the
     * view's click listener still fires.
     */
    private void setUpTouchAnimations(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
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
                        cancelScaleAnimation(view);
                        touchMoved = true;
                        break;
                }
                return false;
            }
        });
    }

    // Forces animations to run at normal speed when the system animator scale was changed
    void resetAnimatorDurationScale() {
        // A missing setting reads as 0, which also counts as changed. Any reflection failure is
        // swallowed and leaves the scale as it was.
        if (Settings.Global.getFloat(this.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0)!=1f) {
            try {
                Class<?> valueAnimatorClass = Class.forName("android.animation.ValueAnimator");
                Method mScaleMethod = valueAnimatorClass.getMethod("setDurationScale", float.class);
                mScaleMethod.invoke(null, 1F);
            } catch (Throwable ignored) {}
        }
    }

    private void startScaleAnimation(View view) {
        resetAnimatorDurationScale();
        // Always starts from 1.0, whatever the current scale is, and each press creates new
        // animators instead of reversing the old ones.
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.6f);
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.6f);
        objectAnimatorX.setDuration(150);
        objectAnimatorY.setDuration(150);
        objectAnimatorX.setInterpolator(new DecelerateInterpolator());
        objectAnimatorY.setInterpolator(new DecelerateInterpolator());
        objectAnimatorX.start();
        objectAnimatorY.start();
    }

    private void cancelScaleAnimation(View view) {
        resetAnimatorDurationScale();
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(view, "scaleX", 0.6f, 1f);
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(view, "scaleY", 0.6f, 1f);
        objectAnimatorX.setDuration(150);
        objectAnimatorY.setDuration(150);
        // The overshoot gives a small bounce past 1.0 before the view settles back to full size.
        objectAnimatorX.setInterpolator(new OvershootInterpolator());
        objectAnimatorY.setInterpolator(new OvershootInterpolator());
        objectAnimatorX.start();
        objectAnimatorY.start();
    }

    /**
     * Uses oneTimeDetails stored by the one-time price reply in updatePrices.
     */
    private void purchaseOneTime() {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(oneTimeDetails)
                .build();
        billingClient.launchBillingFlow(this, flowParams);
    }

    /**
     * Connects the billing client, reusing one instance for the activity's life, and routes the
     * user by what they own. Buttons and offer text are hidden first, so stale prices never show
     * while the check runs.
     */
    private void initializeBilling() {
        if (initializing) {
            logText("Already initializing");
        } else {
            logText("Start initializing");
            if (billingClient == null) {
                billingClient = BillingClient.newBuilder(this).setListener(this).build();
            }
            buyButton.setVisibility(View.GONE);
            subButton.setVisibility(View.GONE);
            offerText.setVisibility(View.GONE);
            initializing = true;
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int billingResponseCode) {
                    // Cleared before the response code is checked, so a failed setup still allows
                    // a later retry.
                    initializing = false;
                    if (billingResponseCode == BillingClient.BillingResponse.OK) {
                        logText("BillingSetupFinished");
                        // Owners of the one-time unlock have nothing left to buy, so the screen
                        // closes.
                        if (userHasLifetimeAccess()) {
                            finish();
                        } else if (userHasSubscriptionAccess()) {
                            subButton.setVisibility(View.VISIBLE);
                            buyButton.setVisibility(View.VISIBLE);
                            subButton.setText("You are already subscribed!");
                            // Only the one-time price is queried here, so the subscribed label set
                            // above is never replaced by a subscription price.
                            SkuDetailsParams.Builder lifetimeSkuBuilder = SkuDetailsParams.newBuilder();
                            lifetimeSkuBuilder.setSkusList(oneTimeSkus).setType(BillingClient.SkuType.INAPP);
                            updatePrices(lifetimeSkuBuilder);
                        } else {
                            showPrices();
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    logText("BillingSetup Not Successful");
                    // Clears the guard so that the next resume or restore tap can reconnect.
                    initializing = false;
                }
            });
        }


    }

    /**
     * Issues two independent async queries whose replies may arrive in either order, since
     * updatePrices tells them apart by SKU.
     */
    private void showPrices() {

        SkuDetailsParams.Builder subSkuBuilder = SkuDetailsParams.newBuilder();
        subSkuBuilder.setSkusList(subSkus).setType(BillingClient.SkuType.SUBS);
        updatePrices(subSkuBuilder);

        SkuDetailsParams.Builder lifetimeSkuBuilder = SkuDetailsParams.newBuilder();
        lifetimeSkuBuilder.setSkusList(oneTimeSkus).setType(BillingClient.SkuType.INAPP);
        updatePrices(lifetimeSkuBuilder);
    }

    /**
     * Reads the client's cached in-app purchases synchronously and matches the SKU
     * case-insensitively. The first match's token is kept in lifetimeToken, and a null list counts
     * as not owned.
     */
    private boolean userHasLifetimeAccess() {
        boolean has = false;
        List<Purchase> iapList = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
        if (iapList != null) {
            for (Purchase purchase : iapList) {
                if (purchase.getSku().equalsIgnoreCase(oneTimeSku)) {
                    lifetimeToken = purchase.getPurchaseToken();
                    has = true;
                    break;
                }
            }
        }

        if (has) {
            logText("userHasLifetimeAccess true");
        } else {
            logText("userHasLifetimeAccess false");
        }
        return has;
    }

    /**
     * Same check for the monthly subscription. The subToken stored here is what onPurchasesUpdated
     * later passes to cancelSubscription, so this must run before that call.
     */
    private boolean userHasSubscriptionAccess() {
        boolean has = false;
        Purchase.PurchasesResult qpr_subs = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        List<Purchase> subList = qpr_subs.getPurchasesList();
        if (subList != null) {
            for (Purchase purchase : subList) {
                if (purchase.getSku().equalsIgnoreCase(monthlySku)) {
                    subToken = purchase.getPurchaseToken();
                    has = true;
                    break;
                }
            }
        }

        if (has) {
            logText("userHasSubscriptionAccess true,    token : " + subToken);
        } else {
            logText("userHasSubscriptionAccess false");
        }

        return has;
    }

    /**
     * Both price queries share this handler, which reads only the first returned entry and picks
     * the button by its SKU. An error code, or a null or empty reply, changes nothing, so the
     * buttons stay hidden.
     */
    private void updatePrices(SkuDetailsParams.Builder skuBuilder) {
        billingClient.querySkuDetailsAsync(skuBuilder.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null
                                && !skuDetailsList.isEmpty()) {
                            if (skuDetailsList.get(0).getSku().equalsIgnoreCase(monthlySku)) {
                                subDetails = skuDetailsList.get(0);
                                subButton.setText(getString(R.string.subscribe) + "  " + skuDetailsList.get(0).getPrice() + getString(R.string.month));
                                subButton.setVisibility(View.VISIBLE);
                            } else if (skuDetailsList.get(0).getSku().equalsIgnoreCase(oneTimeSku)) {
                                oneTimeDetails = skuDetailsList.get(0);
                                if (!offerMessage.equalsIgnoreCase("null")) {
                                    offerText.setVisibility(View.VISIBLE);
                                    offerText.setText(offerMessage + ", " + getString(R.string.get) + " " + offerPercent + getString(R.string.percent));

                                    // Works back from the sale price to the former price:
                                    // 4,990,000 micros is 4.99, and with offerPercent "50" this
                                    // gives 4.99 * 100 / 50 = 9.98, shown struck through.
                                    double actualPrice = ((double) skuDetailsList.get(0).getPriceAmountMicros() / 1000000) * 100 / Integer.parseInt(offerPercent);

                                    logText("offerPercent : " + Integer.parseInt(offerPercent));
                                    String strikePrice = "<strike>" +
                                            Currency.getInstance(skuDetailsList.get(0).getPriceCurrencyCode()).getSymbol() +
                                            " " + String.format(Locale.ENGLISH, "%.2f", actualPrice) +
                                            "</strike>";

                                    // Html.fromHtml turns the strike tags into struck-through text
                                    // placed before the real price.
                                    buyButton.setText(Html.fromHtml(getString(R.string.buy) + "  " + strikePrice + "  " + skuDetailsList.get(0).getPrice()));
                                } else {
                                    offerText.setVisibility(View.GONE);
                                    buyButton.setText(getString(R.string.buy) + "  " + skuDetailsList.get(0).getPrice());
                                }
                                buyButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including after the billing flow closes, so
        // ownership and prices are checked again each time.
        initializeBilling();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        // Each returned purchase is handled in turn, and every branch records type 1.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            logText("Purchase successful!");
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equalsIgnoreCase(oneTimeSku)) {
                    sendTokenToServer(1);
                    // After the unlock, a subscription that is still listed is cancelled
                    // server-side with the token that userHasSubscriptionAccess has just stored.
                    // Reinitializing then rechecks ownership, which closes the screen once the
                    // unlock is listed.
                    if (userHasSubscriptionAccess()) {
                        cancelSubscription(subToken);
                        initializeBilling();
                    }

                } else {
                    sendTokenToServer(1);
                    initializeBilling();
                }
            }
        } else {
            if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
                // Handle an error caused by a user cancelling the purchase flow.
                logText("Purchase cancelled!");
                // Reconnecting shows the buttons again for the unchanged ownership state.
                initializeBilling();
            } else {
                // Handle any other error codes.
                logText("Purchase unsuccessful!");
                initializeBilling();
            }
        }
    }

    private void sendTokenToServer(int type) {
        // commit writes synchronously, so the type is stored before JsonData is asked to send the
        // token.
        SharedPreferences.Editor editor = getSharedPreferences("prefs", MODE_PRIVATE).edit();
        editor.putInt("type", type);
        editor.commit();
        new JsonData(BuyProActivity.this).sendTokenToServer(false);
    }

    private void showSubToBuyPurchaseConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BuyProActivity.this);
        builder.setMessage("Looks like you have an active subscription.\n\n" +
                "Your subscription will be automatically cancelled once you successfully buy the One-Time unlock for Scribbl PRO.")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        purchaseOneTime();
                    }
                })
                .setNegativeButton("CANCEL", null)
                .show();
    }

    /**
     * The request is built on the main thread and parked in requestBody, which the task reads when
     * its background step runs. A JSON error is only printed, and then nothing is sent.
     */
    private void cancelSubscription(String token) {
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("qid", "1");
            requestObject.put("token", token);
            requestBody = requestObject.toString();
            logText("Cancel sub started " + requestBody);
            new cancelOperation().execute();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts requestBody through JsonData off the main thread and logs the trimmed reply back on
     * the main thread; execute is called with no arguments, so params go unused.
     */
    public class cancelOperation extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return sendRequest(params);
        }

        @Override
        protected void onPostExecute(String result) {
            logResult(result);
        }

        @Override
        protected void onProgressUpdate(Void... text) {
            handleProgress(text);
        }

        protected String sendRequest(String... params) {
            return new JsonData(BuyProActivity.this).sendReceiveData(requestBody);
        }

        protected void logResult(String result) {
            logText("Cancel Operation result : " + result.trim());
        }

        protected void handleProgress(Void... text) {

        }
    }

    /**
     * Has an empty body, so every log call in this class and in PurchaseConsumeListener produces
     * no output.
     */
    final void logText(String text) {
    }
}
