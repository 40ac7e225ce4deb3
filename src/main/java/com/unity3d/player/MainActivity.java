package com.unity3d.player;

import android.os.Bundle;

import com.applovin.mediation.MaxAd;
import com.unity3d.player.Ad.AdManager;
import com.unity3d.player.Ad.AppOpenAd;
import com.unity3d.player.sdk.GoogleSave;
import com.unity3d.player.sdk.IAPManager;

/**
 * The start: Unity's player activity that builds the SDK parts and keeps them in public fields,
 * where the game's scripts reach them.
 */
public class MainActivity extends UnityPlayerActivity {
    /** Set once the game has started; the app open ad is then no longer shown. */
    public static boolean toGame = false;

    public AdManager adManager;
    public AppOpenAd appOpenAd;
    public IAPManager iapManager;
    public GoogleSave googleSave;
    public InAppComment inAppComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adManager = new AdManager(this);
        appOpenAd = new AppOpenAd(this);
        iapManager = new IAPManager(this);
        googleSave = new GoogleSave(this);
        inAppComment = new InAppComment(this);
    }

    /**
     * Reports one ad impression's revenue to the game as "AdRevenue":
     * format_network_adUnitId_revenue.
     */
    public static void LogAdRevenueAndroid(MaxAd ad) {
        AdManager.SendLogEvent("AdRevenue",
                ad.getFormat().getLabel() + "_" + ad.getNetworkName() + "_" + ad.getAdUnitId() + "_" + ad.getRevenue());
    }

    /**
     * Reports one purchase's revenue to the game as "IapRevenue":
     * currency_sku_type_price_orderId.
     */
    public static void LogRevenueAndroid(String currency, String sku, String type, double price, String orderId) {
        AdManager.SendLogEvent("IapRevenue",
                currency + "_" + sku + "_" + type + "_" + price + "_" + orderId);
    }
}
