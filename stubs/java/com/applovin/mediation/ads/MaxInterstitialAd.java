// Stand-in for AppLovin MAX's interstitial: loads a blank placeholder ad and shows it in AppLovinFullscreenActivity.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.applovin.adview.AppLovinFullscreenActivity;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

public class MaxInterstitialAd {
    private final String adUnitId;
    private MaxAdListener listener;

    public MaxInterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) { this.listener = listener; }

    public void setRevenueListener(MaxAdRevenueListener listener) {}

    public void loadAd() {
        MaxAdListener current = listener;
        new Handler(Looper.getMainLooper()).post(() -> current.onAdLoaded(new MaxAd(adUnitId)));
    }

    /**
     * Shows even if no ad was loaded; the real SDK reports onAdDisplayFailed in that case.
     */
    public void showAd(Activity activity) {
        AppLovinFullscreenActivity.show(activity, listener, new MaxAd(adUnitId));
    }
}
