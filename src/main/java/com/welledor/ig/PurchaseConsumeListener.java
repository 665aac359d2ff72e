/*
 * Logs, then closes its BuyProActivity as soon as a consume request answers, whatever the response
 * code.
 */
package com.welledor.ig;

import com.android.billingclient.api.ConsumeResponseListener;

class PurchaseConsumeListener implements ConsumeResponseListener {
    BuyProActivity activity;

    @Override
    public void onConsumeResponse(int responseCode, String purchaseToken) {
        activity.logText("Purchase consumed");
        activity.finish();
    }
}
