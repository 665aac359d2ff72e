// Stand-in for AppLovin MAX's native ad loader: renders a placeholder ad into the given view (none when no view is given).
package com.applovin.mediation.nativeAds;

import android.os.Handler;
import android.os.Looper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;

public class MaxNativeAdLoader {
    private final String adUnitId;
    private MaxNativeAdListener listener;

    public MaxNativeAdLoader(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {}

    public void setNativeAdListener(MaxNativeAdListener listener) { this.listener = listener; }

    /**
     * Never reports onNativeAdLoadFailed; the real loader can fail.
     */
    public void loadAd(MaxNativeAdView view) {
        new Handler(Looper.getMainLooper()).post(() -> {
            MaxAd ad = new MaxAd(adUnitId);
            if (view != null) view.render(() -> listener.onNativeAdClicked(ad));
            listener.onNativeAdLoaded(view, ad);
        });
    }
}
