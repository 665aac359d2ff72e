// Stand-in for Google Mobile Ads' initialisation status.
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {}
