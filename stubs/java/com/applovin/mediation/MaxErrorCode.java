// Stand-in for AppLovin MAX's error codes.
package com.applovin.mediation;

/**
 * Lists only some codes; the SDK's class has more, such as UNSPECIFIED.
 */
public final class MaxErrorCode {
    public static final int NO_FILL = 204;
    public static final int NETWORK_ERROR = -1000;
    public static final int NETWORK_TIMEOUT = -1001;
    public static final int NO_NETWORK = -1009;
    public static final int FULLSCREEN_AD_ALREADY_SHOWING = -23;
    public static final int FULLSCREEN_AD_NOT_READY = -24;
    public static final int INVALID_AD_UNIT_ID = -5603;

    private MaxErrorCode() {}
}
