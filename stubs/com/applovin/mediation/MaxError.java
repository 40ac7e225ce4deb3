// Stand-in for the AppLovin MAX SDK (not the real SDK): why a load or a show failed.
package com.applovin.mediation;

public interface MaxError {
    /** 204 for no fill, -23 for showing an ad that is not ready. */
    int getCode();

    String getMessage();
}
