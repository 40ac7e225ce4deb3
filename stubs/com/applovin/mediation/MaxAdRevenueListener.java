// Stand-in for the AppLovin MAX SDK (not the real SDK): told the revenue of each shown ad.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
