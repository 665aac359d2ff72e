// Stand-in for AppLovin MAX's rewarded ad: loads a blank placeholder ad, shows it in AppLovinFullscreenActivity and rewards the user when it closes.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.applovin.adview.AppLovinFullscreenActivity;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd {
    private final String adUnitId;
    private MaxRewardedAdListener listener;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Returns a new object on every call; the real SDK hands back one shared instance per ad unit
     * id.
     */
    public static MaxRewardedAd getInstance(String adUnitId) {
        return new MaxRewardedAd(adUnitId);
    }

    public void setListener(MaxRewardedAdListener listener) { this.listener = listener; }

    public void setRevenueListener(MaxAdRevenueListener listener) {}

    public void loadAd() {
        MaxRewardedAdListener current = listener;
        new Handler(Looper.getMainLooper()).post(() -> current.onAdLoaded(new MaxAd(adUnitId)));
    }

    public void showAd(Activity activity) {
        AppLovinFullscreenActivity.show(activity, listener, new MaxAd(adUnitId));
    }
}
