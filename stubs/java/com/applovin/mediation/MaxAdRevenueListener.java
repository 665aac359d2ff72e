// Stand-in for AppLovin MAX's revenue listener (the blank placeholder ads earn nothing, so it is never called).
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
