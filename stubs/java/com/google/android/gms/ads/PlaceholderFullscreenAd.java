// Stand-in's shared part of Google Mobile Ads' interstitial and rewarded ads: a blank placeholder ad that AdActivity shows.
package com.google.android.gms.ads;

import android.app.Activity;

public abstract class PlaceholderFullscreenAd {
    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;

    protected PlaceholderFullscreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() { return adUnitId; }

    public ResponseInfo getResponseInfo() { return new ResponseInfo(); }

    /**
     * The listener is dropped here; Google's ads call it with each paid event.
     */
    public void setOnPaidEventListener(OnPaidEventListener listener) {}

    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    protected void show(Activity activity, Runnable reward) {
        AdActivity.show(activity, fullScreenContentCallback, reward);
    }
}
