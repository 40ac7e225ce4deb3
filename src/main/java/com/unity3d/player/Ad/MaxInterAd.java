/*
 * Handles AppLovin MAX interstitial callbacks for one MaxInterstitialAd and serves two roles,
 * chosen by the shared AdManager.isInterReward flag: a plain interstitial, or an interstitial used
 * in place of a rewarded video. In reward mode a close grants the reward to Unity unless the
 * display had failed, and the flag is then cleared; in plain mode a close is reported to Unity as
 * CallBackInterAd. Each successful load resets the backoff counter and passes unit id and revenue
 * to AdManager.InterAdListSort. Failed loads retry with growing delays, and every close or display
 * failure starts a new load.
 */
package com.unity3d.player.Ad;

import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.util.Util;

import java.util.concurrent.TimeUnit;

class MaxInterAd implements MaxAdListener {

    private String TAG = "InterAd";
    private MaxInterstitialAd interstitialAd;
    private int retryAttempt;
    /**
     * Marks a failed reward-mode display; set in onAdDisplayFailed, cleared by the next
     * reward-mode display, and read in onAdHidden to choose between failure and reward.
     */
    boolean isFailed = false;
    private AdManager adManager;

    public MaxInterAd(MaxInterstitialAd interstitialAd, AdManager adManager) {
        this.interstitialAd = interstitialAd;
        this.adManager = adManager;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        Log.i(TAG, "----------插屏广告加载,ad=" + ad+"_____Revenue:"+ad.getRevenue()
                +"---times:"+ad.getWaterfall().getLatencyMillis()+"--"+ad.getRequestLatencyMillis());
        AdManager.SendLogEvent("Inter", "load_success");
        // Resetting here makes the next failure start the backoff again at 2 seconds.
        retryAttempt = 0;
        adManager.InterAdListSort(ad.getAdUnitId(), ad.getRevenue());

    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        Log.i(TAG, "----------插屏广告展示,ad=" + ad);
        if (adManager.isInterReward) {
            // A successful reward-mode display clears any failure left from an earlier attempt.
            isFailed = false;
            AdManager.SendLogEvent("Reward", "displayed");
            AdManager.SendDTAdVoidEvent(ad, "OnAdVideoShownEvent", "REWARDED");

        } else {
            AdManager.SendLogEvent("Inter", "displayed");
            AdManager.SendDTAdVoidEvent(ad, "OnAdVideoShownEvent", "INTERSTITIAL");
        }
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        if (adManager.isInterReward) {
            // The reward is only granted when no display failure was recorded for this placement.
            if (isFailed) {
                AdManager.SendLogEvent("Reward", "display_fail");
                UnityPlayer.UnitySendMessage("SDK", "RewaredShowFailed", "");
            } else {
                Log.i(TAG, "----------插屏激励广告关闭,ad=" + ad);
                UnityPlayer.UnitySendMessage("SDK", "GiveReward", "");
                Util.instance().adsRecord();
                AdManager.SendLogEvent("Reward", "GiveReward");
                AdManager.SendDTAdVoidEvent(ad, "OnAdReceivedRewardEvent", "INTERSTITIAL");
            }
            AdManager.SendLogEvent("Reward", "close");
            // The rewarded placement has ended; a later showInter is a plain interstitial.
            adManager.isInterReward = false;
        } else {
            Log.i(TAG, "----------插屏广告关闭,ad=" + ad);
            UnityPlayer.UnitySendMessage("SDK", "CallBackInterAd", "");
            AdManager.SendLogEvent("Inter", "close");
        }
        // The ad is reloaded after every close in either mode, so the next showInter has a cached
        // ad.
        interstitialAd.loadAd();
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Log.i(TAG, "----------插屏广告点击,ad=" + ad);
        if (adManager.isInterReward) {
            AdManager.SendLogEvent("Reward", "click");
            AdManager.SendDTAdVoidEvent(ad, "OnAdVideoClickedEvent", "REWARDED");
        } else {
            AdManager.SendLogEvent("Inter", "click");
            AdManager.SendDTAdVoidEvent(ad, "OnAdVideoClickedEvent", "INTERSTITIAL");
        }
    }

    @Override
    public void onAdLoadFailed(String s, MaxError maxError) {
        Log.i(TAG, "----------插屏广告加载失败,广告位ID=" + s + "错误信息=" + maxError);
        AdManager.SendLogEvent("Inter", "load_fail");
        retryAttempt++;
        // Exponential backoff, capped at 2^6 seconds
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
        // The no-argument Handler binds to the calling thread's Looper, so the retry runs on the
        // same thread that delivered this callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                interstitialAd.loadAd();
            }
        }, delayMillis);

    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError maxError) {


        // The branch depends on the flag at the moment of failure, so it must still be set from
        // the reward request.
        if (adManager.isInterReward) {
            Log.i(TAG, "插屏激励广告展示失败,ad=" + ad + "错误信息=" + maxError);
            AdManager.SendLogEvent("Reward", "display_failed");
            // No onAdHidden follows a display failure, so Unity is told here and reward mode ends.
            UnityPlayer.UnitySendMessage("SDK", "RewaredShowFailed", maxError.toString());
            // isFailed stays true until the next reward-mode display resets it.
            isFailed = true;
            adManager.isInterReward = false;
        } else {
            Log.i(TAG, "插屏广告展示失败,ad=" + ad + "错误信息=" + maxError);
            AdManager.SendLogEvent("Inter", "display_failed");
            UnityPlayer.UnitySendMessage("SDK", "CallBackInterAd", maxError.toString());
        }
        // Reloading after a display failure replaces the ad that could not be shown.
        interstitialAd.loadAd();
    }
}
