// Stand-in for Google Mobile Ads' native ad: placeholder assets (a headline, a call to action, plain colour images).
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public class NativeAd {
    final AdListener adListener;

    public NativeAd(Context context, AdListener adListener) {
        this.adListener = adListener;
    }

    public String getHeadline() { return "Ad"; }

    public String getBody() { return ""; }

    public String getCallToAction() { return "Open"; }

    public Double getStarRating() { return null; }

    public Image getIcon() {
        return new Image(new ColorDrawable(Color.GRAY));
    }

    public MediaContent getMediaContent() {
        return new MediaContent(new ColorDrawable(Color.LTGRAY));
    }

    public ResponseInfo getResponseInfo() { return new ResponseInfo(); }

    /**
     * The listener is dropped, so paid events never arrive.
     */
    public void setOnPaidEventListener(OnPaidEventListener listener) {}

    public void destroy() {}

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public static final class Image {
        private final Drawable drawable;

        Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() { return drawable; }
    }
}
