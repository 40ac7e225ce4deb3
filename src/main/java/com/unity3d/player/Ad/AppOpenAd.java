/*
 * Loads an AppLovin MAX app-open ad as soon as it is constructed and shows it the first time a
 * load succeeds, using the static MainActivity.toGame flag as a one-shot guard. The instance
 * registers itself both as a process lifecycle observer and as the ad's listener, so start, load,
 * display and hide callbacks all arrive here. After the ad is hidden or fails to display it
 * requests the next ad, but a later load is only shown while MainActivity.toGame is still false.
 */
package com.unity3d.player.Ad;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.applovin.sdk.AppLovinSdk;
import com.unity3d.player.MainActivity;

public class AppOpenAd implements LifecycleObserver, MaxAdListener {
    private static String TAG = "test1";
    private MaxAppOpenAd appOpenAd = null;
    private Context context = null;

    public AppOpenAd(Context context) {
        // ProcessLifecycleOwner reports app-wide foreground transitions, so onStart fires when the
        // whole app starts, not per activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        this.context = context;
        Log.i(TAG,"初始化");
        appOpenAd = new MaxAppOpenAd("YOUR_AD_UNIT_ID", context);
        appOpenAd.setListener(this);
        appOpenAd.setRevenueListener(ad -> {});

        // Load the first ad
        appOpenAd.loadAd();
    }

    private void showAdIfReady() {
        // Showing requires the AppLovin SDK to have finished initializing; before that the call
        // does nothing and no load is started.
        if (appOpenAd == null || !AppLovinSdk.getInstance(context).isInitialized()) {
            return;
        }

        if ( appOpenAd.isReady() )
        {
            appOpenAd.showAd();
        } else {
            // A fresh load here only leads to a show through onAdLoaded, which skips showing once
            // MainActivity.toGame is true.
            appOpenAd.loadAd();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        Log.i(TAG,"展示开屏广告");
    }

    @Override
    public void onAdLoaded(final MaxAd ad) {
        Log.i(TAG,"onAdLoaded: 开屏加载成功");
        // Show the app open ad only once, on the first successful load
        if(!MainActivity.toGame) {
            // The flag is set before showing, so a second load that arrives during the show cannot
            // trigger another show.
            MainActivity.toGame = true;
            showAdIfReady();
        }
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {
        Log.i(TAG,"onAdLoaded: 开屏展示成功");
    }
    @Override
    public void onAdHidden(final MaxAd ad) {
        // Preloads the next ad after dismissal; it stays cached until showAdIfReady is called
        // again.
        appOpenAd.loadAd();
    }
    @Override
    public void onAdClicked(final MaxAd ad) {

    }
    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        Log.i(TAG,"onAdLoaded: 开屏加载失败");
    }
    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        appOpenAd.loadAd();
    }
}
