// Stand-in for Google Mobile Ads' response info (no mediation adapter: the stand-in serves its own ads).
package com.google.android.gms.ads;

public final class ResponseInfo {
    public String getMediationAdapterClassName() { return null; }
}
