// Stand-in for Google Mobile Ads' Ad Manager banner view (only destroy is called).
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.view.View;

public final class AdManagerAdView extends View {
    public AdManagerAdView(Context context) {
        super(context);
    }

    public void destroy() {}
}
