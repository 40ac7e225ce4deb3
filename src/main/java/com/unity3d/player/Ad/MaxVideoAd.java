/*
 * Handles AppLovin MAX rewarded-video callbacks on behalf of AdManager, reporting each stage to
 * analytics and to Unity's "SDK" object, with GiveReward on onUserRewarded and RewaredShowFailed
 * on a display failure. Each load feeds AdManager.VideoAdListSort with unit id and revenue. When
 * the loaded unit is AdManager.firstRewardeId, the handler waits for rewardeIdArray[0] to change,
 * then starts the full video and interstitial loads and clears firstRewardeId so that path is not
 * taken again for the same id. Load failures retry through AdManager.LoadVideoAd with capped
 * backoff, and closes and display failures reload at once.
 */
package com.unity3d.player.Ad;

import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.util.Util;

import java.util.concurrent.TimeUnit;

class MaxVideoAd implements MaxRewardedAdListener {

    private String TAG = "ADListener";
    private int retryAttempt;
    private AdManager adManager;
    private Util util;

    public MaxVideoAd(AdManager adManager) {
        this.adManager = adManager;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        Log.i(TAG, "激励视频加载成功, MaxAd=" + ad + "+++++++++++" + ad.getAdUnitId() + "+++++++++++" + ad.getNetworkPlacement() + "++++++++" + ad.getRevenue() + "+++" + ad.getFormat().getLabel() + "++" + ad.getNetworkName()+ "=="+ad.getWaterfall().getLatencyMillis() + "=="+ad.getRequestLatencyMillis());
        // Logs every mediated network in the waterfall with its latency and error, for diagnosing
        // slow or failing loads.
        for (MaxNetworkResponseInfo info : ad.getWaterfall().getNetworkResponses()) {
            Log.i(TAG, "Network -> " + info.getMediatedNetwork() + "...latency: " + info.getLatencyMillis() + " milliseconds...credentials: " + info.getCredentials() + "...error: " + info.getError());
        }
        AdManager.SendLogEvent("Reward", "load_success");
        // Resetting the counter makes the next failure start again at a 2-second delay.
        retryAttempt = 0;
        adManager.VideoAdListSort(ad.getAdUnitId(), ad.getRevenue());
        if (ad.getAdUnitId().equals(adManager.firstRewardeId)) {
            // The event value joins the prefix, unit id and request latency in milliseconds, so
            // first loads and normal loads can be told apart in analytics.
            AdManager.SendLogEvent("BP_RewardCacheTime","first_"+ad.getAdUnitId()+"_"+ad.getRequestLatencyMillis());
            Log.i(TAG, "onAdLoaded: 0----" + adManager.rewardeIdArray[0]);
            int attempts=0;
            // Polls, up to 10 x 300 ms, until MaxInit puts another id into slot 0. This blocks the
            // calling thread for up to 3000 ms.
            while (adManager.rewardeIdArray[0].equals(adManager.firstRewardeId) && attempts<10) {
                try {
                    attempts++;
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interruption leaves the method early, so the follow-up loads are skipped
                    // and firstRewardeId is not cleared.
                    return;
                }
            }
            // Reached after slot 0 changes or after the tenth poll, even if slot 0 still holds the
            // first id.
            adManager.LoadVideoAd();
            adManager.LoadInterAd();
            adManager.firstRewardeId = "";
        }else{
            AdManager.SendLogEvent("BP_RewardCacheTime","normal_"+ad.getAdUnitId()+"_"+ad.getRequestLatencyMillis());

        }
    }


    @Override
    public void onAdLoadFailed(String s, MaxError maxError) {
        retryAttempt++;
        Log.i(TAG, "激励视频加载失败，error=" + maxError + "，重试次数=" + retryAttempt);
        AdManager.SendLogEvent("Reward", "load_fail" + maxError);
        // Exponential backoff, capped at 2^5 seconds
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(5, retryAttempt)));
        // The retry goes through AdManager.LoadVideoAd, so it uses whatever unit order AdManager
        // holds at that time, not a fixed ad object.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adManager.LoadVideoAd();

            }
        }, delayMillis);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        Log.i(TAG, "激励视频广告展示, MaxAd=" + ad);
        AdManager.SendLogEvent("Reward", "display_success");
        AdManager.SendDTAdVoidEvent(ad, "OnAdVideoShownEvent", "REWARDED");
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError maxError) {
        Log.i(TAG, "激励广告展示失败,error=" + maxError);
        AdManager.SendLogEvent("Reward", "display_fail");
        // Unity receives the error text so it can end the pending reward flow; no reward is sent
        // on this path.
        UnityPlayer.UnitySendMessage("SDK", "RewaredShowFailed", maxError.toString());
        adManager.LoadVideoAd();


    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Log.i(TAG, "------------------激励视频点击, MaxAd=" + ad);
        // A click is logged under "RewardLost" with the action stored in AdManager.actionName as
        // its value.
        AdManager.SendLogEvent("RewardLost", AdManager.actionName);
        AdManager.SendDTAdVoidEvent(ad, "OnAdVideoClickedEvent", "REWARDED");
    }

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {
        Log.i(TAG, "激励视频开始播放, MaxAd=" + ad);
        AdManager.SendLogEvent("Reward", "start");

    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
        Log.i(TAG, "激励视频完成, MaxAd=" + ad);
        AdManager.SendLogEvent("Reward", "Complete");

    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        Log.i(TAG, "用户应该得到奖励, MaxAd=" + ad);
        // The reward is granted here, when the SDK confirms it, independently of when the ad is
        // closed.
        UnityPlayer.UnitySendMessage("SDK", "GiveReward", "");
        Util.instance().adsRecord();
        AdManager.SendLogEvent("Reward", "GiveReward");
        AdManager.SendDTAdVoidEvent(ad, "OnAdReceivedRewardEvent", "REWARDED");
    }


    @Override
    public void onAdHidden(MaxAd ad) {
        Log.i(TAG,"-----------广告关闭, MaxAd="+ad);
        AdManager.SendLogEvent("Reward", "close");
        // Every close triggers a new load so a rewarded ad is ready for the next request.
        adManager.LoadVideoAd();

    }
}
