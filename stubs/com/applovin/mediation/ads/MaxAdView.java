// Stand-in for the AppLovin MAX SDK (not the real SDK): a banner ad unit as an Android view.
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;

public final class MaxAdView extends FrameLayout {
    private final AdUnit unit;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        unit = new AdUnit(adUnitId, MaxAdFormat.BANNER);
    }

    public void setListener(MaxAdViewAdListener listener) {
        unit.listener = listener;
    }

    /** Taken as given; the stand-in has no extra parameters. */
    public void setExtraParameter(String key, String value) {
    }

    public void loadAd() {
        unit.loadAd();
    }

    /** The stand-in never refreshes a banner, so there is nothing to stop. */
    public void stopAutoRefresh() {
    }
}
