// Stand-in for the AppLovin MAX SDK (not the real SDK): a rewarded ad unit, one object per unit id.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public final class MaxRewardedAd extends AdUnit {
    private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();
    private final Context application;

    private MaxRewardedAd(String adUnitId, Context application) {
        super(adUnitId, MaxAdFormat.REWARDED);
        this.application = application;
    }

    /** The same object for a unit id, within one application (a new test's application gets new ones). */
    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        Context application = activity.getApplicationContext();
        MaxRewardedAd ad = INSTANCES.get(adUnitId);
        if (ad == null || ad.application != application) {
            ad = new MaxRewardedAd(adUnitId, application);
            INSTANCES.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }
}
