// Stand-in for AppLovin MAX's native ad view: inflates the binder's layout and fills its asset views with a placeholder ad.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class MaxNativeAdView extends FrameLayout {
    private final MaxNativeAdViewBinder binder;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        this.binder = binder;
        LayoutInflater.from(context).inflate(binder.layoutResourceId, this, true);
    }

    /**
     * Fixed placeholder text is used and the options view is left empty; the real view fills these
     * from the ad's assets, including the AdChoices icon.
     */
    void render(Runnable onClick) {
        setText(binder.titleTextViewId, "Ad");
        setText(binder.bodyTextViewId, "");
        setText(binder.advertiserTextViewId, "Sponsored");
        setText(binder.callToActionButtonId, "Open");
        View icon = binder.iconImageViewId == 0 ? null : findViewById(binder.iconImageViewId);
        if (icon instanceof ImageView) ((ImageView) icon).setImageDrawable(new android.graphics.drawable.ColorDrawable(Color.GRAY));
        View media = binder.mediaContentViewGroupId == 0 ? null : findViewById(binder.mediaContentViewGroupId);
        if (media != null) media.setBackgroundColor(Color.LTGRAY);
        View cta = binder.callToActionButtonId == 0 ? null : findViewById(binder.callToActionButtonId);
        if (cta != null) cta.setOnClickListener(v -> onClick.run());
    }

    private void setText(int id, String text) {
        View view = id == 0 ? null : findViewById(id);
        if (view instanceof TextView) ((TextView) view).setText(text);
    }
}
