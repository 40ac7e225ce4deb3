// Stand-in for the AppLovin MAX SDK (not the real SDK): one loaded ad of an ad unit.
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();

    MaxAdFormat getFormat();

    /** The network that filled the ad; "AppLovin" in the stand-in. */
    String getNetworkName();

    /** The network's own placement id; the ad unit id in the stand-in. */
    String getNetworkPlacement();

    /** Revenue of one impression in USD. */
    double getRevenue();

    MaxAdWaterfallInfo getWaterfall();

    /** Time from loadAd to its answer. */
    long getRequestLatencyMillis();
}
