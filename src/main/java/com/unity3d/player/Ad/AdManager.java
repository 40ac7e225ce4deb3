/*
 * Loads and shows AppLovin MAX rewarded, interstitial and banner ads for a Unity game and reports
 * ad events back to Unity. The constructor starts SDK initialization, whose callback loads
 * rewarded ads and the banner; interstitials load on demand. VideoAdListSort and InterAdListSort
 * keep, per format, the unit with the highest recorded value in auidVideo/ecpmVideo and
 * auidInter/ecpmInter, and showRewared and showInter show only that unit. When isVideoCatchOpen is
 * 1, a better-valued interstitial can stand in for a rewarded ad, marked by isInterReward.
 */
package com.unity3d.player.Ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;
import com.unity3d.player.MainActivity;
import com.unity3d.player.SDKManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {

    private static String TAG = "ADManager";
    /**
     * Set by showRewared and read by SendDTAdVoidEvent and showInter's logging, so events carry
     * the placement of the last rewarded request.
     */
    public static String actionName = "";
    public static boolean bannerIsShow = false;
    public static boolean bannerLoadStatus = false;
    public Activity app;
    public SharedPreferences sharedPreferences;
    public SharedPreferences.Editor editor;
    private AdManager adManager;
    private boolean isOld = false;
    public boolean isInterReward = false;
    public List<MaxRewardedAd> rewardedAdList = new ArrayList<>();

    public List<MaxInterstitialAd> interstitialAdList = new ArrayList<>();

        private String rewardeId = "YOUR_REWARDED_AD_UNIT_ID";
        private String interstitialId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
        private String bannerId = "YOUR_BANNER_AD_UNIT_ID";

    private String rewardeIdOld = "YOUR_OLD_REWARDED_AD_UNIT_ID";
    private String interstitialIdOld = "YOUR_OLD_INTERSTITIAL_AD_UNIT_ID";
    private String bannerIdOld = "YOUR_OLD_BANNER_AD_UNIT_ID";

//    实际投放激励广告id
    public String firstRewardeId = "YOUR_FIRST_REWARDED_AD_UNIT_ID";
    /**
     * MaxInit replaces these defaults; LoadVideoAd and the first LoadInterAd read whatever arrays
     * are set when they run.
     */
    public String[] rewardeIdArray = {"YOUR_FIRST_REWARDED_AD_UNIT_ID"};
//    实际投放插屏广告id
    private String[] interstitialIdArray = {"YOUR_INTERSTITIAL_AD_UNIT_ID"};

    private int retryAttempt;
    /**
     * 1 lets interstitials serve as a fallback or better-valued substitute for rewarded ads; any
     * other value turns that off.
     */
    public int isVideoCatchOpen;
    public ViewGroup rootView;
    private MaxAdView adView;
    private MaxBannerAd maxBannerAd;
    private MaxVideoAd maxVideoAd;
    private MaxInterAd maxInterAd;
    public boolean isFirstShowBanner = true;

    String auidVideo = "";
    Double ecpmVideo = 0.0;
    /**
     * Rewarded unit id to stored value; values are ecpm × 1000 as put by VideoAdListSort.
     */
    Map<String, Double> adUnitIdRevenueVideo = new HashMap<>();

    String auidInter = "";
    Double ecpmInter = 0.0;
    Map<String, Double> adUnitIdRevenueInter = new HashMap<>();

    public AdManager(Activity activity) {
        this.app = activity;
        adManager = this;
        sharedPreferences = activity.getSharedPreferences("data", Context.MODE_PRIVATE);
        FirstMaxInit();
    }

    /**
     * Sends {"key1": key1, "key2": value} as JSON to the Unity object "SDK", method ADAnalytics;
     * ABLogEvent below does the same for method ABLogEvent.
     */
    public static void SendLogEvent(String key1, String value) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key1", key1);
            jsonObject.put("key2", value);
            UnityPlayer.UnitySendMessage("SDK", "ADAnalytics", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public static void ABLogEvent(String key1, String value) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key1", key1);
            jsonObject.put("key2", value);
            UnityPlayer.UnitySendMessage("SDK", "ABLogEvent", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //发送UNITY广告回调事件
    public static void SendDTAdVoidEvent(MaxAd adBase, String method, String adType) {
        try {

            // For AppLovin's own network the network placement is replaced by the MAX ad unit id;
            // the name check ignores case, so "AppLovin" and "APPLOVIN" both match.
            String adPlatform = adBase.getNetworkName();
            String adUnitId = adBase.getNetworkPlacement();
            if(adPlatform.toLowerCase().contains("applovin")) {
                adUnitId = adBase.getAdUnitId();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("adUnitId",adUnitId);
            jsonObject.put("location", actionName);
            jsonObject.put("adType", adType);
            jsonObject.put("adPlatform", adPlatform);
            Log.i(TAG, "SendDTAdVoidEvent: adPlatform:" + adBase.getNetworkName() + "---" + "adUnitId:" + adUnitId);
            SDKManager.callUnity(method,jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void FirstMaxInit(){
        // The mediation provider is set before initializeSdk so it applies to this initialization;
        // ads are loaded only from the callback, once the SDK is ready.
        AppLovinSdk.getInstance(app).setMediationProvider("max");
        AppLovinSdk.initializeSdk(app, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration appLovinSdkConfiguration) {
                LoadVideoAd();
                LoadBannerAd();
            }
        });
    }

    /**
     * Replaces both id arrays and the fallback flag. LoadInterAd builds its list from
     * interstitialIdArray only while that list is empty, so ids given after the first interstitial
     * load are not used for interstitials.
     */
    public void MaxInit(String[] interstitialIdArray, String[] rewardeIdArray,int isVideoCatchOpen) {
        this.rewardeIdArray = rewardeIdArray;
        this.interstitialIdArray = interstitialIdArray;
        this.isVideoCatchOpen = isVideoCatchOpen;
    }


    /**
     * On the first call stores the current time as "firstTime" and returns false; later calls
     * return descriptiveData of that stored time, so the result stays tied to the first run.
     */
    public boolean getReMain() {
        long currentTime = new Date().getTime();
        Log.i(TAG, "sharedPreferences=" + sharedPreferences);
        String firstTime = sharedPreferences.getString("firstTime", "");
        if (firstTime == null || firstTime.equals("")) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("firstTime", String.valueOf(currentTime));
            editor.commit();
            return false;
        } else {
            long lastTime = Long.valueOf(firstTime);
            return descriptiveData(lastTime);
        }
    }

    /**
     * Returns true only when dataTime falls in the current calendar year and its day of year
     * differs from today's by something other than 0 or -1. Stored on day 100 with today day 101
     * gives true; the same day gives false; stored on day 101 with today day 100 gives false; any
     * earlier year sets timeLong 4 and gives false, however many days ago.
     */
    public static boolean descriptiveData(long dataTime) {
        Calendar todayCalendar = Calendar.getInstance();
        Calendar otherCalendar = Calendar.getInstance();
        otherCalendar.setTimeInMillis(dataTime);
        String timeFormat = "yyyy-MM-dd HH:mm:ss";
        String thenTime = "";
        int timeLong;

        switch (todayCalendar.get(Calendar.YEAR) - otherCalendar.get(Calendar.YEAR)) {
            case 0:
                switch (todayCalendar.get(Calendar.DAY_OF_YEAR) - otherCalendar.get(Calendar.DAY_OF_YEAR)) {
                    case 0:
                        thenTime = "今天";
                        timeLong = 1;
                        timeFormat = "HH:mm:ss";
                        break;
                    case 1:
                        timeFormat = "HH:mm:ss";
                        thenTime = "昨天";
                        timeLong = 0;
                        break;
                    case -1:
                        timeFormat = "HH:mm:ss";
                        timeLong = 2;
                        thenTime = "明天";
                        break;
                    default:
                        timeLong = 0;
                        thenTime = "第二天之后";
                }
                break;
            default:
                timeLong = 4;
                thenTime = "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.getDefault());
        // The formatted string is discarded and thenTime reaches only the log; timeLong alone
        // decides the result.
        sdf.format(otherCalendar.getTime());
        if (timeLong == 0) {
            Log.i(TAG, "第二天" + thenTime);
            return true;
        } else {
            Log.i(TAG, "今天");
            return false;
        }
    }

    /**
     * Stores ecpm × 1000 for auid, then rescans every unit for the largest value. With A at 2.0, a
     * call for B with 0.003 stores 3.0 and picks B at 3.0; then VideoAdListSort(B, 0.0) picks A at
     * 2.0. If every value is 0, ecpmVideo stays 0.0 and auidVideo keeps its previous id; ties keep
     * the first found in HashMap order.
     */
    public void VideoAdListSort(String auid, Double ecpm) {
        ecpmVideo = 0.0;
        if (adUnitIdRevenueVideo.containsKey(auid)) {
            adUnitIdRevenueVideo.remove(auid);
        }
        adUnitIdRevenueVideo.put(auid, ecpm * 1000);
        for (Map.Entry<String, Double> entry : adUnitIdRevenueVideo.entrySet()) {
            if (ecpmVideo.compareTo(entry.getValue()) < 0) {
                auidVideo = entry.getKey();
                ecpmVideo = entry.getValue();
            }
        }
    }

    public void InterAdListSort(String auid, Double ecpm) {
        ecpmInter = 0.0;
        if (adUnitIdRevenueInter.containsKey(auid)) {
            adUnitIdRevenueInter.remove(auid);
        }
        adUnitIdRevenueInter.put(auid, ecpm * 1000);
        for (Map.Entry<String, Double> entry : adUnitIdRevenueInter.entrySet()) {
            if (ecpmInter.compareTo(entry.getValue()) < 0) {
                auidInter = entry.getKey();
                ecpmInter = entry.getValue();
            }
        }
    }


    public void LoadVideoAd() {
        for (int i = 0; i < rewardeIdArray.length; i++) {
            MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance(rewardeIdArray[i], app);
            // Only units that are not ready get a listener and a new load, so a ready ad is kept
            // rather than reloaded.
            if (!rewardedAd.isReady()) {
                // One listener serves every unit, so its retry backoff grows across reloads.
                if (maxVideoAd == null) {
                    maxVideoAd = new MaxVideoAd(adManager);
                }
                rewardedAd.setListener(maxVideoAd);
                rewardedAd.setRevenueListener(ad -> {
                    Util.instance().RecordEcpmLog(ad.getRevenue());
                    Util.instance().logAdImpression(ad.getFormat().getLabel(), "Applovin", ad.getNetworkName(),
                            ad.getNetworkPlacement(), "USD", ad.getRevenue()); //上报广告信息
                    MainActivity.LogAdRevenueAndroid(ad);
                });
                Log.i(TAG, "激励开始加载广告LoadVideoAd: " + rewardeIdArray[i]);
                rewardedAd.loadAd();
                if (rewardedAdList.contains(rewardedAd)) {
                    rewardedAdList.remove(rewardedAd);
                }
                rewardedAdList.add(rewardedAd);
            }
        }
    }

    public void LoadInterAd() {
        // Interstitial objects are created only while the list is empty; later calls reload the
        // same objects, each keeping its own MaxInterAd listener.
        if (interstitialAdList.size() <= 0) {
            for (int i = 0; i < interstitialIdArray.length; i++) {

                MaxInterstitialAd adInterstitial = new MaxInterstitialAd(interstitialIdArray[i], app);
                maxInterAd = new MaxInterAd(adInterstitial, adManager);
                adInterstitial.setListener(maxInterAd);
                adInterstitial.setRevenueListener(ad -> {

                    // Util gets the revenue only while the interstitial stands in for a rewarded
                    // ad; MainActivity.LogAdRevenueAndroid gets it for every interstitial.
                    if (isInterReward) {
                        Util.instance().RecordEcpmLog(ad.getRevenue());
                        //上报广告信息
                        Util.instance().logAdImpression(ad.getFormat().getLabel(), "Applovin", ad.getNetworkName(),
                                ad.getNetworkPlacement(), "USD", ad.getRevenue());
                    }
                    MainActivity.LogAdRevenueAndroid(ad);
                });
                Log.i(TAG, "插屏开始加载广告LoadVideoAd: " + interstitialIdArray[i]);
                adInterstitial.loadAd();
                interstitialAdList.add(adInterstitial);
            }

        } else {
            for (MaxInterstitialAd adInterstitial : interstitialAdList) {
                Log.i(TAG, "插屏开始加载广告LoadVideoAd: " + adInterstitial.getAdUnitId());
                adInterstitial.loadAd();
            }
        }
    }

    //加载横幅广告
    public void LoadBannerAd() {
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        // getAdaptiveSize returns dp, which dpToPx turns into pixels for the layout; gravity
        // BOTTOM places the banner at the bottom of the content view.
        int height = MaxAdFormat.BANNER.getAdaptiveSize(app).getHeight();
        // Full-width banner at the adaptive banner height
        int heightPx = AppLovinSdkUtils.dpToPx(app, height);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, heightPx);
        layoutParams.gravity = Gravity.BOTTOM;
        adView = new MaxAdView(bannerId, app);
        maxBannerAd = new MaxBannerAd(adView);
        adView.setListener(maxBannerAd);
        adView.setLayoutParams(layoutParams);
        adView.setExtraParameter("adaptive_banner", "true");

        // The banner is not attached here; ShowBanner adds it to this content view on its first
        // call.
        rootView = app.findViewById(android.R.id.content);
        adView.loadAd();
        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
        // Auto refresh is stopped right after the load is requested; the extra parameter set just
        // before lets that pause take effect at once.
        adView.stopAutoRefresh();
    }

    //展示横幅
    public void ShowBanner() {
        // The Thread object serves only as a Runnable: runOnUiThread calls its run method on the
        // UI thread and no new thread starts.
        app.runOnUiThread(new Thread() {
            @Override
            public void run() {
                if (adView != null) {
                    // A view can have only one parent, so addView runs once; a second call would
                    // throw IllegalStateException. Later calls only change visibility.
                    if (isFirstShowBanner) {
                        rootView.addView(adView);
                        isFirstShowBanner = false;
                    }
                    adView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    //隐藏横幅
    public void HideBanner() {
        app.runOnUiThread(new Thread() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }
        });
    }


    public void showRewared(String location) {
        actionName = location;
        isInterReward = false;
        // With no rewarded value, Unity gets NotRewaredAd and ads reload, unless the fallback is
        // on and an interstitial has a value; then ecpmInter above 0 sends the request to
        // showInter in the next check.
        if (ecpmVideo.equals(0.0)) {
            if (isVideoCatchOpen!=1 || ecpmInter.equals(0.0)){
                UnityPlayer.UnitySendMessage("SDK", "NotRewaredAd", "");
                LoadVideoAd();
                if (isVideoCatchOpen == 1){
                    LoadInterAd();
                }
                return;
            }
        }
        // With isVideoCatchOpen 1, ecpmInter 3.0 against ecpmVideo 2.0 shows the interstitial as
        // the reward; at equal values the rewarded ad wins.
        if (ecpmInter.compareTo(ecpmVideo) > 0 && isVideoCatchOpen == 1){
            isInterReward = true;
            showInter();
            return;
        }

        for (MaxRewardedAd rewardedAd : rewardedAdList) {
            if (rewardedAd.getAdUnitId().equals(auidVideo)) {
                if (rewardedAd.isReady()) {
                    SendLogEvent("BP_RewardShow", actionName);
                    app.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(300);
                                rewardedAd.showAd();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    // The chosen unit's value is set to 0 before the retry, so each not-ready
                    // retry drops one unit from the choice until ecpmVideo reaches 0.
                    VideoAdListSort(auidVideo, 0.0);
                    showRewared(actionName);
                    // The retry may have reloaded rewardedAdList, so this loop must not go on.
                    return;
                }
            }
        }
    }

    public void showInter() {
        Log.i(TAG, "----------------播放插屏广告" + auidInter);
        // With no interstitial value, Unity's CallBackInterAd gets "not inter ad" and
        // interstitials reload.
        if (ecpmInter.equals(0.0)) {
            UnityPlayer.UnitySendMessage("SDK", "CallBackInterAd", "not inter ad");
            LoadInterAd();
            return;
        }

        for (MaxInterstitialAd adInterstitial : interstitialAdList) {
            if (adInterstitial.getAdUnitId().equals(auidInter)) {
                if (adInterstitial.isReady()) {
                    if (isInterReward) {
                        SendLogEvent("BP_RewardShow", actionName);
                    } else {
                        SendLogEvent("InterstitialShow", "");
                    }
                    app.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(300);
                                adInterstitial.showAd();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    InterAdListSort(auidInter, 0.0);
                    Log.i(TAG,"----------------插屏广告未就绪："+isInterReward+"---"+adInterstitial.isReady());
                    if(isInterReward){
                        showRewared(actionName);
                    }
                    else {
                        showInter();
                    }
                    // The retry has chosen and shown another unit, so this loop must not go on.
                    return;
                }
            }
        }

    }

}
