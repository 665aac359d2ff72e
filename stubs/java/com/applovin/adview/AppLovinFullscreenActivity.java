// Stand-in for AppLovin's fullscreen ad activity: shows a blank placeholder and reports it displayed, clicked, rewarded and hidden.
package com.applovin.adview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class AppLovinFullscreenActivity extends Activity {
    private static MaxAdListener pendingListener;
    private static MaxAd pendingAd;
    private MaxAdListener listener;
    private MaxAd ad;

    public static void show(Activity activity, MaxAdListener listener, MaxAd ad) {
        pendingListener = listener;
        pendingAd = ad;
        activity.startActivity(new Intent(activity, AppLovinFullscreenActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = pendingListener;
        ad = pendingAd;
        pendingListener = null;
        pendingAd = null;
        View placeholder = new View(this);
        placeholder.setBackgroundColor(Color.DKGRAY);
        placeholder.setOnClickListener(v -> {
            if (listener != null) listener.onAdClicked(ad);
        });
        setContentView(placeholder);
        if (listener != null) listener.onAdDisplayed(ad);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any close counts as a reward here, even one right after opening; the real SDK rewards
        // only once the ad's reward condition is met.
        if (listener instanceof MaxRewardedAdListener) {
            ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward("reward", 1));
        }
        if (listener != null) listener.onAdHidden(ad);
    }
}
