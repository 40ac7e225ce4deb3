/*
 * Forwards MaxAdView banner events to AdManager.SendLogEvent under the "Banner" category, each
 * with its own action name, and writes most of them to the log. Display and hide events are
 * ignored, and no banner event reaches Unity.
 */
package com.unity3d.player;

import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;

class MaxBannerAd implements MaxAdViewAdListener {
    private MaxAdView maxAdView;
    private String TAG = "MAXBannerAd";
    public MaxBannerAd(MaxAdView maxAdView){
        this.maxAdView = maxAdView;
    }
    @Override
    public void onAdExpanded(MaxAd ad) {
        // Expanding and collapsing are only logged and reported to analytics; the banner's layout
        // is not touched.
        Log.i(TAG,"banner广告展开折叠，ad="+ad);
        AdManager.SendLogEvent("Banner","expanded");

    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        Log.i(TAG,"banner广告折叠，ad="+ad);
        AdManager.SendLogEvent("Banner","collapsed");
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        Log.i(TAG,"banner广告加载成功，ad="+ad);
        AdManager.SendLogEvent("Banner","load_success");
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdHidden(MaxAd ad) {

    }

    @Override
    public void onAdClicked(MaxAd ad) {
        AdManager.SendLogEvent("Banner","click");
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // A failed load is only recorded; unlike the interstitial and rewarded listeners, no retry
        // is scheduled here.
        Log.i(TAG,"banner加载失败,广告位ID="+adUnitId+"错误信息="+error);
        AdManager.SendLogEvent("Banner","load_fail");
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Log.i(TAG,"banner广告展示失败，错误信息="+error);
        AdManager.SendLogEvent("Banner","display_fail");

    }
}
