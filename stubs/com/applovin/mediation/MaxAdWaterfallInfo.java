// Stand-in for the AppLovin MAX SDK (not the real SDK): how the load of an ad went.
package com.applovin.mediation;

import java.util.List;

public interface MaxAdWaterfallInfo {
    long getLatencyMillis();

    List<MaxNetworkResponseInfo> getNetworkResponses();
}
