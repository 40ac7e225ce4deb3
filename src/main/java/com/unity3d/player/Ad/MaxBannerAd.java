/*
 * Receives AppLovin MAX banner view events and forwards each to AdManager's static analytics
 * helpers under the "Banner" category. Expanded and clicked events also report a BANNER-typed
 * event through SendDTAdVoidEvent, while load, collapse and failure events only log. None of these
 * callbacks loads, reloads or shows a banner.
 */
package com.unity3d.player.Ad;

import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;

class MaxBannerAd implements MaxAdViewAdListener {

    private String TAG ="MAXBannerAd";
    private MaxAdView maxAdView;

    public MaxBannerAd(MaxAdView maxAdView){
        this.maxAdView=maxAdView;
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
        Log.i(TAG,"banner广告展开折叠，ad="+ad);
        // An expansion is reported as a shown event, because displays are not reported.
        AdManager.SendLogEvent("Banner", "expanded");
        AdManager.SendDTAdVoidEvent(ad,"OnAdVideoShownEvent","BANNER");
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        Log.i(TAG,"banner广告折叠，ad="+ad);
        AdManager.SendLogEvent("Banner", "collapsed");

    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        Log.i(TAG,"banner广告加载成功，ad="+ad);
        AdManager.SendLogEvent("Banner", "load_success");

    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdHidden(MaxAd ad) {

    }

    @Override
    public void onAdClicked(MaxAd ad) {
        AdManager.SendLogEvent("Banner", "click");
        // Clicks send both the plain log event and the typed click event.
        AdManager.SendDTAdVoidEvent(ad,"OnAdVideoClickedEvent","BANNER");

    }

    @Override
    public void onAdLoadFailed(String s, MaxError maxError) {
        Log.i(TAG,"banner加载失败,广告位ID="+s+"错误信息="+maxError);
        // No retry is scheduled here, so recovery after a failed banner load is left to the
        // caller.
        AdManager.SendLogEvent("Banner", "load_fail");

    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError maxError) {
        Log.i(TAG,"banner广告展示失败，错误信息="+maxError);
        AdManager.SendLogEvent("Banner", "display_fail");

    }
}
