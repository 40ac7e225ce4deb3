/*
 * Holds static values shared across the app: Unity callback method names, flags and a counter for
 * ad logs, ad ids, the order check URL, and three lists that start empty. Every field except the
 * two final constants can be changed by any class.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class Params {
    public static final String UNITY_ZLGiveReward = "SetZLReward";
    public static final String UNITY_NetworkCHange = "NetworkCHange";
    public static boolean isSendAdsLog = false;
    public static int isSendCount = 1;
    public static String trad_plus_app_id = "YOUR_TRADPLUS_APP_ID";
    public static String trad_plus_inter_id = "YOUR_TRADPLUS_INTERSTITIAL_ID";
    public static String trad_plus_reward_id = "YOUR_TRADPLUS_REWARDED_ID";
    /** The game server's order check, posted to by IAPManager.vaildOrderId. */
    public static String order_check_url = "https://billing.example/pay/google";
    public static List<Integer> ecpmNum = new ArrayList<>();
    public static List<Integer> rewardList = new ArrayList<>();
    public static List<String> chart = new ArrayList<>();
}
