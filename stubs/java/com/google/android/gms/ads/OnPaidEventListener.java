// Stand-in for Google Mobile Ads' paid-event listener (the blank ads earn nothing, so it is never called).
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
