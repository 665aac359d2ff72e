/*
 * Sells a monthly subscription and a one-time unlock through the Play Billing client, and keeps
 * the screen in step with what the user already owns. Every entry point (onResume, the restore
 * button, purchase results, acknowledgements) funnels into initializeBilling. It hides the cards,
 * connects, then either closes the screen for lifetime owners or requests SkuDetails, whose
 * callback in updatePrices fills in prices and shows the cards. Completed purchases come back
 * through onPurchasesUpdated. It stores a type and has JsonData send the token, may post a cancel
 * request for an existing subscription, and acknowledges the purchase before refreshing.
 */
package com.welledor.ig.activities;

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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.welledor.ig.JsonData;
import com.welledor.ig.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyProActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * offerMessage and offerPercent are read from shared preferences in onCreate.
     * cancelRequestBody is written by cancelSubscription and read later by the cancelOperation
     * background task. subscriptionToken is set as a side effect of userHasSubscriptionAccess.
     */
    String offerMessage, offerPercent, cancelRequestBody, subscriptionToken;

    private BillingClient billingClient;
    /**
     * Only the updatePrices callback assigns these. The purchase methods hand them straight to the
     * billing flow builder, so a price response must have arrived before a buy or subscribe click.
     */
    SkuDetails subscriptionSkuDetails, oneTimeSkuDetails;

    /**
     * Single-element SKU lists used as the product list for the details queries; they are filled
     * in onCreate.
     */
    List<String> subscriptionSkuIds, oneTimeSkuIds;
    /**
     * These are compared case-insensitively against purchase and SkuDetails SKUs to tell the two
     * products apart.
     */
    String monthlySkuId = "com.welledor.ig.monthly", oneTimeSkuId = "com.welledor.ig.onetime";
    TextView subscribeButtonText, buyButtonText, giveawayText, offerText;
    ImageView navBackButton, restoreButton;
    CardView buyCard, subscribeCard;
    private boolean testing = false;
    /**
     * isTouching is set on ACTION_MOVE and cleared on ACTION_UP. isInitializing stops overlapping
     * initializeBilling calls, for example onResume racing a purchase callback, from starting a
     * second connection while one is pending.
     */
    boolean isTouching = false, isInitializing = false;


    /**
     * Once Play confirms the acknowledgement, the screen is refreshed through
     * onPurchaseAcknowledged.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener = billingResult -> onPurchaseAcknowledged(billingResult);


    /**
     * Ownership is checked again at click time, so a user who is already subscribed gets no second
     * subscription flow and the click does nothing.
     */
    private void startSubscriptionPurchase(View view) {
        if (!userHasSubscriptionAccess()) {
            BillingFlowParams subscriptionFlow = BillingFlowParams.newBuilder()
                    .setSkuDetails(subscriptionSkuDetails)
                    .build();
            billingClient.launchBillingFlow(this, subscriptionFlow);
        }
    }


    /**
     * Wraps the token with qid 1 into a JSON body stored in cancelRequestBody for the background
     * task. If building the JSON fails, the exception is only printed and no request is made.
     */
    private void cancelSubscription(String token) {

        JSONObject postDataParams = new JSONObject();
        try {
            postDataParams.put("qid", "1");
            postDataParams.put("token", token);

            cancelRequestBody = postDataParams.toString();

            logText("Cancel sub started " + cancelRequestBody);
            new cancelOperation().execute();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts cancelRequestBody off the main thread and logs the trimmed reply back on the main
     * thread. The body is read from the field when doInBackground runs, not captured at execute
     * time.
     */
    public class cancelOperation extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... params) {
            return new JsonData(BuyProActivity.this).sendReceiveData(cancelRequestBody);

        }

        @Override
        protected void onPostExecute(String result) {
            logText("Cancel Operation result : " + result.trim());

        }

        @Override
        protected void onPreExecute() {
        }


        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }


    /**
     * Springs the view back from 0.6 to full size in 150 ms with an overshoot, the reverse of
     * startScaleAnimation. restoreAnimatorScale runs first so the system animation setting does
     * not stretch or skip the 150 ms.
     */
    private void cancelScaleAnimation(View view) {
        restoreAnimatorScale();
        ObjectAnimator scaleXAnimation = ObjectAnimator.ofFloat(view, "scaleX", 0.6f, 1f);
        ObjectAnimator scaleYAnimation = ObjectAnimator.ofFloat(view, "scaleY", 0.6f, 1f);
        scaleXAnimation.setDuration(150);
        scaleYAnimation.setDuration(150);

        scaleXAnimation.setInterpolator(new OvershootInterpolator());
        scaleYAnimation.setInterpolator(new OvershootInterpolator());
        scaleXAnimation.start();
        scaleYAnimation.start();
    }


    /**
     * The no_anim/bottom_down pair makes the screen slide down on exit, the same transition
     * onBackPressed uses.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.no_anim, R.anim.bottom_down);
    }

    /**
     * Only PURCHASED purchases are handled, so pending ones are left alone here. An unacknowledged
     * purchase is acknowledged and the refresh happens in the listener; an already-acknowledged
     * one refreshes immediately.
     */
    private void handlePurchase(Purchase purchase) {

        // make sure the state is purchased.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            if (!purchase.isAcknowledged()) {
                logText("Purchase acknowledging.......");
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
            } else {
                initializeBilling();
            }
        }
    }

    /**
     * If the setup response code is 0, lifetime owners leave the screen. Subscribers see both
     * cards with the already-subscribed label, and only the one-time price is queried. Everyone
     * else gets both price queries through showPrices. On a failed setup or a disconnect the cards
     * stay hidden until the next call.
     */
    private void initializeBilling() {

        if (isInitializing) {
            logText("Already initializing");
            return;
        }
        logText("Start initializing");


        // The client is built once and reused, so later calls only reconnect it.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        }
        // The cards stay hidden until a price callback or the subscriber branch below reveals them
        // again.
        buyCard.setVisibility(View.GONE);
        subscribeCard.setVisibility(View.GONE);
        offerText.setVisibility(View.GONE);
        // Set before startConnection and cleared in both connection callbacks, so a new attempt is
        // possible after either outcome.
        isInitializing = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                logText("BillingSetup Not Successful");
                isInitializing = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                isInitializing = false;
                if (billingResult.getResponseCode() == 0) {
                    logText("BillingSetupFinished");
                    if (userHasLifetimeAccess()) {
                        closeActivity();
                    } else if (userHasSubscriptionAccess()) {


                        subscribeCard.setVisibility(View.VISIBLE);
                        buyCard.setVisibility(View.VISIBLE);
                        subscribeButtonText.setText(getString(R.string.already_subscribed));
                        // Only the one-time price is fetched, because a subscription price
                        // response would overwrite the already_subscribed label in updatePrices.
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();


                        params.setSkusList(oneTimeSkuIds).setType(BillingClient.SkuType.INAPP);
                        updatePrices(params);
                    } else {

                        showPrices();
                    }
                }
            }
        });


    }

    /**
     * Empty logging hook, so every logText call in this class does nothing.
     */
    final void logText(String text) {
    }


    private void onPurchaseAcknowledged(BillingResult billingResult) {
        logText("Purchase acknowledged : " + billingResult.getDebugMessage());

        showToast("You are now a PRO!");
        initializeBilling();
    }


    /**
     * oneTimeSkuDetails must already have been set by updatePrices.
     */
    private void purchaseOneTime() {

        BillingFlowParams onetimeFlowparams = BillingFlowParams.newBuilder()
                .setSkuDetails(oneTimeSkuDetails)
                .build();
        billingClient.launchBillingFlow(this, onetimeFlowparams);

    }

    /**
     * commit writes synchronously, so the type is already stored when
     * JsonData.sendTokenToServer(false) runs.
     */
    private void sendTokenToServer(int type) {

        SharedPreferences sharedPreferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("type", type);
        editor.commit();

        new JsonData(BuyProActivity.this).sendTokenToServer(false);
    }

    /**
     * ACTION_DOWN shrinks the view; ACTION_UP and ACTION_MOVE spring it back. Returning false
     * leaves the event unconsumed, so the view's click listener still fires.
     */
    private void setUpTouchAnimations(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        startScaleAnimation(view);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {

                        cancelScaleAnimation(view);
                        if (!isTouching) {

                        } else {

                            isTouching = false;
                        }


                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        cancelScaleAnimation(view);
                        isTouching = true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.no_anim, R.anim.bottom_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, which is why it comes ahead of
        // the layout being set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_buy_pro);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This call replaces the visibility flags set just above rather than adding to them.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Color.WHITE);
        }

        subscriptionSkuIds = new ArrayList<>();
        oneTimeSkuIds = new ArrayList<>();

        SharedPreferences sharedPreferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The string "null" means no offer and is checked in updatePrices. offerPercent defaults
        // to "0".
        offerMessage = sharedPreferences.getString("offerMessage", "null");
        offerPercent = sharedPreferences.getString("offerPercent", "0");

        subscriptionSkuIds.add(monthlySkuId);
        oneTimeSkuIds.add(oneTimeSkuId);

        buyButtonText = findViewById(R.id.txt_btn_buy);
        subscribeButtonText = findViewById(R.id.txt_btn_sub);
        offerText = findViewById(R.id.txt_off);
        offerText.setVisibility(View.GONE);
        giveawayText = findViewById(R.id.txt_giveaway);
        giveawayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BuyProActivity.this, WebActivity.class);
                intent.putExtra("url", "http://control.example/scribbl/giveaway.html");
                startActivity(intent);
            }
        });
        navBackButton = findViewById(R.id.nav_back);
        navBackButton.setOnClickListener(view -> onBackClick(view));

        restoreButton = findViewById(R.id.nav_restore);
        restoreButton.setOnClickListener(view -> onRestoreClick(view));
        setUpTouchAnimations(restoreButton);

        buyCard = findViewById(R.id.btn_buy);
        buyCard.setOnClickListener(view -> onBuyClick(view));

        subscribeCard = findViewById(R.id.btn_sub);
        subscribeCard.setOnClickListener(view -> startSubscriptionPurchase(view));


        if (Build.VERSION.SDK_INT >= 28) {
            buyCard.setOutlineSpotShadowColor(ContextCompat.getColor(this, R.color.colorSecondary));
            buyCard.setOutlineAmbientShadowColor(ContextCompat.getColor(this, R.color.colorSecondary));
            subscribeCard.setOutlineSpotShadowColor(ContextCompat.getColor(this, R.color.colorPrimary));
            subscribeCard.setOutlineAmbientShadowColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }


    }

    private void onRestoreClick(View view) {
        initializeBilling();
    }

    /**
     * A subscriber is asked to confirm first; everyone else goes straight to the one-time flow.
     */
    private void onBuyClick(View view) {
        if (userHasSubscriptionAccess()) {
            // confirm first; the subscription is cancelled after the purchase succeeds
            showSubToBuyPurchaseConfirmation();
        } else {

            purchaseOneTime();
        }
    }

    // Resets the system animator duration scale so the touch animations always run.
    void restoreAnimatorScale() {
        // If the global animator duration scale is not 1 (an unreadable setting counts as 0),
        // ValueAnimator.setDurationScale(1f) is invoked by reflection for this process. Any
        // failure is swallowed and leaves the scale as it was.
        if (Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0) != 1f) {
            try {
                Class c = Class.forName("android.animation.ValueAnimator");
                Method mthd = c.getMethod("setDurationScale", float.class);
                Object valueToSet = 1f;
                mthd.invoke(null, valueToSet);
            } catch (Throwable ignore) {
                // ignore exception
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchasesList) {
        // Each purchase stores and sends type 1. Buying the one-time item while subscribed also
        // posts a cancel for the subscription token before the purchase is acknowledged.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesList != null) {
            logText("Purchase successful!");
            for (Purchase purchase : purchasesList) {

                if (purchase.getSku().equalsIgnoreCase(oneTimeSkuId)) {
                    sendTokenToServer(1);
                    if (userHasSubscriptionAccess()) {

                        // subscriptionToken was just set by the userHasSubscriptionAccess call
                        // above, so that check must run first.
                        cancelSubscription(subscriptionToken);
                    }

                } else {
                    sendTokenToServer(1);
                }
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            logText("Purchase cancelled!");

            // After a cancel or any error, billing is initialized again so the hidden cards
            // reappear with prices.
            initializeBilling();

        } else {
            // Handle any other error codes.
            logText("Purchase unsuccessful!");
            initializeBilling();
        }
    }

    private void showSubToBuyPurchaseConfirmation() {

        String message = "Looks like you have an active subscription.\n\n" +
                "Your subscription will be automatically cancelled once you successfully buy the One-Time unlock for Scribbl PRO.";

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        purchaseOneTime();
                    }
                })
                .setNegativeButton("CANCEL", null)
                .show();

    }

    private void onBackClick(View view) {
        closeActivity();
    }

    /**
     * One builder is reused. The first updatePrices builds its params right away, so changing the
     * list and type afterwards does not affect the first query.
     */
    private void showPrices() {

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(subscriptionSkuIds).setType(BillingClient.SkuType.SUBS);
        updatePrices(params);

        params.setSkusList(oneTimeSkuIds).setType(BillingClient.SkuType.INAPP);
        updatePrices(params);


    }

    /**
     * Synchronously reads the client's cached INAPP purchases and returns true on the first whose
     * SKU matches the one-time id. A null list counts as no access.
     */
    private boolean userHasLifetimeAccess() {

        List<Purchase> purchaseList = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
        if (purchaseList != null) {
            for (Purchase p : purchaseList) {
                if (p.getSku().equalsIgnoreCase(oneTimeSkuId)) {
                    String token = p.getPurchaseToken();
                    logText("userHasLifetimeAccess true");
                    return true;
                }
            }
        }
        logText("userHasLifetimeAccess false");
        return false;
    }

    /**
     * Same lookup for SUBS. As a side effect it stores the matching purchase token, which
     * onPurchasesUpdated later passes to cancelSubscription.
     */
    private boolean userHasSubscriptionAccess() {

        List<Purchase> purchaseList = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
        if (purchaseList != null) {
            for (Purchase p : purchaseList) {
                if (p.getSku().equalsIgnoreCase(monthlySkuId)) {
                    subscriptionToken = p.getPurchaseToken();
                    logText("userHasSubscriptionAccess true");
                    return true;
                }
            }
        }
        logText("userHasSubscriptionAccess false");
        return false;
    }

    private void showToast(String message) {

        Toast.makeText(this, "" + message, Toast.LENGTH_LONG).show();
    }

    /**
     * Only the first SkuDetails in a response is used, and its SKU decides which card it fills. A
     * failed, null or empty response returns early and leaves the cards hidden.
     */
    private void updatePrices(SkuDetailsParams.Builder params) {

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            if (skuDetailsList.size() <= 0) {

                                return;
                            }
                            SkuDetails price = skuDetailsList.get(0);
                            if (price.getSku().equalsIgnoreCase(monthlySkuId)) {
                                subscriptionSkuDetails = price;
                                // The label is the subscribe string, two spaces, the store's
                                // formatted price and the month suffix.
                                subscribeButtonText.setText(getString(R.string.subscribe) + "  " + skuDetailsList.get(0).getPrice() + getString(R.string.month));
                                subscribeCard.setVisibility(View.VISIBLE);


                            } else if (skuDetailsList.get(0).getSku().equalsIgnoreCase(oneTimeSkuId)) {
                                oneTimeSkuDetails = price;

                                // The offer line is shown only when the stored message is not the
                                // "null" sentinel. It is built from the message, the get string,
                                // the percent and the percent suffix.
                                if (!offerMessage.equalsIgnoreCase("null")) {
                                    offerText.setVisibility(View.VISIBLE);
                                    offerText.setText(offerMessage + ", " + getString(R.string.get) + " " + offerPercent + getString(R.string.percent));


                                    // Micros divided by 1,000,000 give the price in currency
                                    // units, for example 2,990,000 micros gives 2.99.
                                    // Integer.parseInt throws NumberFormatException if
                                    // offerPercent is not a whole number.
                                    Double actualRate = Double.valueOf((double) price.getPriceAmountMicros() / 1000000);
                                    Integer percent = Integer.parseInt(offerPercent);
                                    logText("offerPercent : " + Integer.parseInt(offerPercent));


                                    // The buy label shows the store's formatted price as is, the
                                    // same text as the no-offer branch.
                                    buyButtonText.setText(getString(R.string.buy) + "  " + skuDetailsList.get(0).getPrice());

                                } else {

                                    offerText.setVisibility(View.GONE);
                                    buyButtonText.setText(getString(R.string.buy) + "  " + skuDetailsList.get(0).getPrice());
                                }


                                buyCard.setVisibility(View.VISIBLE);
                            }


                        }
                    }
                });
    }


    /**
     * Shrinks the view to 0.6 over 150 ms, decelerating; cancelScaleAnimation restores it.
     */
    private void startScaleAnimation(View view) {

        restoreAnimatorScale();
        ObjectAnimator scaleXAnimation = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.6f);
        ObjectAnimator scaleYAnimation = ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.6f);
        scaleXAnimation.setDuration(150);
        scaleYAnimation.setDuration(150);

        scaleXAnimation.setInterpolator(new DecelerateInterpolator());
        scaleYAnimation.setInterpolator(new DecelerateInterpolator());


        scaleXAnimation.start();
        scaleYAnimation.start();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the screen, including after the billing flow's own UI closes, re-checks
        // ownership and prices.
        initializeBilling();
    }

    /**
     * Only logs a successful consume; the returned purchase token is not used.
     */
    class ConsumeResponseHandler implements ConsumeResponseListener {

        @Override
        public void onConsumeResponse(BillingResult billingResult, String s) {

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                logText("Item Consumed");
            }

        }
    }

}
