// Stand-in for Google Mobile Ads' rewarded ad: loads a blank placeholder ad, shows it in AdActivity and grants one reward when it closes.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.PlaceholderFullscreenAd;

public final class RewardedAd extends PlaceholderFullscreenAd {
    private RewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new RewardedAd(adUnitId)));
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // Type and amount are fixed here; Google's come from the ad unit's settings.
        show(activity, () -> listener.onUserEarnedReward(new RewardItem("reward", 1)));
    }
}
