// Stand-in for AppLovin MAX's loaded ad (the blank placeholder ads earn nothing).
package com.applovin.mediation;

public class MaxAd {
    private final String adUnitId;

    public MaxAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() { return adUnitId; }

    public double getRevenue() { return 0.0; }

    /**
     * Fixed here; a real ad names the network that served it.
     */
    public String getNetworkName() { return "AppLovin"; }
}
