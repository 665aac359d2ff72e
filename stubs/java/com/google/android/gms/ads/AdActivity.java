// Stand-in for Google Mobile Ads' fullscreen ad activity: shows a blank placeholder and reports it shown, clicked and dismissed.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class AdActivity extends Activity {
    private static FullScreenContentCallback pendingCallback;
    private static Runnable pendingReward;
    private FullScreenContentCallback callback;
    private Runnable reward;

    public static void show(Activity activity, FullScreenContentCallback callback, Runnable reward) {
        pendingCallback = callback;
        pendingReward = reward;
        activity.startActivity(new Intent(activity, AdActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callback = pendingCallback;
        reward = pendingReward;
        pendingCallback = null;
        pendingReward = null;
        View placeholder = new View(this);
        placeholder.setBackgroundColor(Color.DKGRAY);
        placeholder.setOnClickListener(v -> {
            if (callback != null) callback.onAdClicked();
        });
        setContentView(placeholder);
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reward runs on every close, however soon it comes; Google's rewarded ads grant it
        // only once the user has watched enough.
        if (reward != null) reward.run();
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }
}
