package com.unity3d.player.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import ai.solsavia.common.util.ContextUtils;

import com.unity3d.player.Ad.AdManager;

/**
 * Stored values and ad records over the "data" SharedPreferences that AdManager and GoogleSave
 * also use.
 */
public class Util {
    private static Util instance;
    private final Application app;
    private final SharedPreferences sharedPreferences;

    private Util(Application app) {
        this.app = app;
        sharedPreferences = app.getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    /**
     * One Util for the running Application; a new one is built when the Application changes.
     */
    public static synchronized Util instance() {
        Application current = ContextUtils.getApplication();
        if (instance == null || instance.app != current) {
            instance = new Util(current);
        }
        return instance;
    }

    /** The stored text, "" when there is none. */
    public String getStringValueWithSharedPreferences(String key) {
        return sharedPreferences.getString(key, "");
    }

    public void setSharedPreferencesWithString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    /** Adds the ad's revenue to the running total kept under "adRevenueTotal". */
    public synchronized void RecordEcpmLog(double revenue) {
        String total = getStringValueWithSharedPreferences("adRevenueTotal");
        double sum = (total.equals("") ? 0.0 : Double.parseDouble(total)) + revenue;
        setSharedPreferencesWithString("adRevenueTotal", String.valueOf(sum));
    }

    /** Counts one rewarded ad given, kept under "adsRecordCount". */
    public synchronized void adsRecord() {
        int count = sharedPreferences.getInt("adsRecordCount", 0);
        sharedPreferences.edit().putInt("adsRecordCount", count + 1).apply();
    }

    /**
     * Reports the impression to the game as "AdImpression":
     * format_platform_network_placement_currency_revenue.
     */
    public void logAdImpression(String format, String platform, String network, String placement,
                                String currency, double revenue) {
        AdManager.SendLogEvent("AdImpression", format + "_" + platform + "_" + network + "_"
                + placement + "_" + currency + "_" + revenue);
    }
}
