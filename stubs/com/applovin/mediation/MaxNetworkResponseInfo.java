// Stand-in for the AppLovin MAX SDK (not the real SDK): one network's answer within a load.
package com.applovin.mediation;

import android.os.Bundle;

public interface MaxNetworkResponseInfo {
    String getMediatedNetwork();

    long getLatencyMillis();

    Bundle getCredentials();

    /** Null when the network filled. */
    MaxError getError();
}
