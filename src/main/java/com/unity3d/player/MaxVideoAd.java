/*
 * Listens to a rewarded ad and keeps AdManager ready. isShow is set when an ad loads and cleared
 * when it closes, and LoadVideoAd is called again after a close, after a display failure, or after
 * a delayed retry following a load failure. Unity's "SDK" object gets GiveReward when the reward
 * is earned, and RewaredShowFailed with the error text when showing fails; every event is also
 * reported through AdManager.SendLogEvent.
 */
package com.unity3d.player;

import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.concurrent.TimeUnit;

class MaxVideoAd implements MaxRewardedAdListener {
    private AdManager adManager;
    private Util util;
    private String TAG = "ADListener";
    /**
     * Counts consecutive load failures; it is zeroed on a successful load so the backoff starts
     * over.
     */
    private int retryAttempt;//重试加载次数

    public MaxVideoAd(AdManager adManager){
        this.adManager = adManager;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        Log.i(TAG,"激励视频加载成功, MaxAd="+ad);
        adManager.isShow = true;
        AdManager.SendLogEvent("Reward","load_success");
        retryAttempt = 0;
    }
    @Override
    public void onAdDisplayed(MaxAd ad) {
        Log.i(TAG,"激励视频广告展示");
        AdManager.SendLogEvent("Reward","display_success");
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // 如果当前出现错误，我们会添加当前计数，并安排重试加载。
        retryAttempt++;
        Log.i(TAG,"激励视频加载失败，error="+error+"，重试次数="+retryAttempt);
        AdManager.SendLogEvent("Reward","load_fail");

        // Uses the same 2^min(6, n) second backoff as the interstitial: the first failure waits 2
        // s, the fifth waits 32 s, and from the sixth on each retry waits 64 s.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                adManager.LoadVideoAd();
            }
        }, delayMillis );
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        //给unity发送错误信息
        Log.i(TAG,"激励广告展示失败,error="+error);
        AdManager.SendLogEvent("Reward","display_fail");
        UnityPlayer.UnitySendMessage("SDK", "RewaredShowFailed", error.toString());

        adManager.LoadVideoAd();
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Log.i(TAG,"------------------激励视频点击");
        // A click is logged under "RewardLost", with AdManager.actionName as the action, rather
        // than under "Reward".
        AdManager.SendLogEvent("RewardLost",AdManager.actionName);
    }

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {
        Log.i(TAG,"激励视频开始播放");
        AdManager.SendLogEvent("Reward","start");
    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
        Log.i(TAG,"激励视频完成");
        AdManager.SendLogEvent("Reward","Complete");
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        Log.i(TAG,"用户应该得到奖励");
        UnityPlayer.UnitySendMessage("SDK", "GiveReward","");

        Util.instance().adsRecord();
        AdManager.SendLogEvent("Reward","GiveReward");
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        Log.i(TAG,"-----------广告关闭");
        AdManager.SendLogEvent("Reward","close");

        // The flag is cleared before reloading, so it stays false until onAdLoaded sets it again.
        adManager.isShow = false;
        adManager.LoadVideoAd();
    }

}
