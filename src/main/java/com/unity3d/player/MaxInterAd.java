/*
 * Drives an interstitial's lifecycle from its MaxAdListener callbacks: each outcome is logged and
 * reported through AdManager.SendLogEvent as "Inter", and the ad is loaded again after it closes,
 * fails to show, or fails to load. Closing and display failure both send CallBackInterAd to the
 * Unity object "SDK", so the game gets its callback either way.
 */
package com.unity3d.player;

import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.concurrent.TimeUnit;

class MaxInterAd implements MaxAdListener {
    private MaxInterstitialAd interstitialAd;
    private String TAG = "InterAd";
    private int retryAttempt;

    public MaxInterAd(MaxInterstitialAd interstitialAd){
        this.interstitialAd = interstitialAd;
    }
    @Override
    public void onAdLoaded(MaxAd ad) {
        Log.i(TAG,"----------插屏广告加载,ad="+ad);
        AdManager.SendLogEvent("Inter","load_success");
        // Resetting the counter makes the backoff start again at 2 seconds after the next failure.
        retryAttempt = 0;
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        Log.i(TAG,"----------插屏广告展示,ad="+ad);
        AdManager.SendLogEvent("Inter","displayed");

    }

    @Override
    public void onAdHidden(MaxAd ad) {
        Log.i(TAG,"----------插屏广告关闭,ad="+ad);
        UnityPlayer.UnitySendMessage("SDK", "CallBackInterAd","");
        AdManager.SendLogEvent("Inter","close");
        interstitialAd.loadAd();
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Log.i(TAG,"----------插屏广告点击,ad="+ad);
        AdManager.SendLogEvent("Inter","click");
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        Log.i(TAG,"----------插屏广告加载失败,广告位ID="+adUnitId+"错误信息="+error);
        AdManager.SendLogEvent("Inter","load_fail");

        // 如果当前出现错误，我们会添加当前计数，并安排重试加载。
        retryAttempt++;
        // The delay is 2 to the power of the attempt count, with the exponent capped at 6:
        // attempts 1, 2 and 3 wait 2, 4 and 8 seconds, and attempt 6 or later waits 64 seconds.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        // The Handler is bound to the looper of the thread running this callback, so the reload
        // runs on that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                interstitialAd.loadAd();
            }
        }, delayMillis );
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Log.i(TAG,"插屏广告展示失败,ad="+ad+"错误信息="+error);
        AdManager.SendLogEvent("Inter","display_failed");
        UnityPlayer.UnitySendMessage("SDK", "CallBackInterAd","");
        interstitialAd.loadAd();
    }
}
