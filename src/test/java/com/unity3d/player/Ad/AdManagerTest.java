package com.unity3d.player.Ad;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.unity3d.player.GameStart;
import com.unity3d.player.MainActivity;
import com.unity3d.player.SDKManager;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdManagerTest extends GameStart {
    AdManager manager;

    AdManager startWith(String fill, String[] inter, String[] reward, int catchOpen) {
        manager = start(fill).adManager;
        manager.MaxInit(inter, reward, catchOpen);
        return manager;
    }

    static String[] ids(String... x) { return x; }

    static String analytics(String k, String v) { return "ADAnalytics {\"key1\":\"" + k + "\",\"key2\":\"" + v + "\"}"; }

    static String adEvent(String e, String unit, String loc, String type) {
        return "OnAd" + e + "Event {\"adUnitId\":\"" + unit + "\",\"location\":\"" + loc + "\",\"adType\":\""
                + type + "\",\"adPlatform\":\"AppLovin\"}";
    }

    static List<String> only(String re) { return sent().stream().filter(x -> x.matches("(" + re + ") .*")).collect(Collectors.toList()); }

    static boolean has(String... x) { return sent().containsAll(asList(x)); }

    static int count(String x) { return Collections.frequency(sent(), x); }

    static void run(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static void fill(String f) { System.setProperty("applovin.fill", f); }

    static long day(int n) { Calendar c = Calendar.getInstance(); c.add(Calendar.DATE, n); return c.getTimeInMillis(); }

    // the first rewarded load then loads the interstitials (no fill for them)
    @Test
    public void startLoadsRewardedBannerThenInter() {
        start("YOUR_FIRST_REWARDED_AD_UNIT_ID=0.002,YOUR_BANNER_AD_UNIT_ID=0.0005");
        assertTrue(has(analytics("Reward", "load_success"), analytics("Banner", "load_success"), analytics("Inter", "load_fail")));
    }

    @Test
    public void maxInitIdsUsedByLaterLoads() {
        startWith("R1=0.001,I1=0.002", ids("I1"), ids("R1"), 1).showRewared("a");
        idle();
        assertTrue(has("NotRewaredAd ", analytics("Reward", "load_success"), analytics("Inter", "load_success")));
        assertEquals(0, count(analytics("Inter", "load_fail")));
    }

    @Test
    public void showRewaredShowsBestReadyUnitDroppingNotReady() {
        startWith("R1=0.001,R2=0.003", ids("I1"), ids("R1", "R2"), 0).showRewared("a");
        idle();
        fill("");
        manager.showRewared("b");
        idle();
        manager.showRewared("c");
        idle();
        manager.showRewared("d");
        idle();
        assertEquals(asList("NotRewaredAd ", "GiveReward ", "GiveReward ", "NotRewaredAd "), only("NotRewaredAd|GiveReward"));
        assertTrue(has(adEvent("ReceivedReward", "R2", "b", "REWARDED"), adEvent("ReceivedReward", "R1", "c", "REWARDED")));
    }

    // the game calls from its own thread: the second show of one ad fails
    @Test
    public void secondShowOfOneRewardedAdSendsRewaredShowFailed() throws Exception {
        startWith("R1=0.001", ids("I1"), ids("R1"), 0).showRewared("a");
        idle();
        for (String l : ids("b", "c")) {
            Thread t = new Thread(() -> manager.showRewared(l));
            t.start();
            t.join();
        }
        idle();
        assertEquals(asList("NotRewaredAd ", "GiveReward ", "RewaredShowFailed MaxError{code=-23, message=Ad not ready}"),
                only("NotRewaredAd|GiveReward|RewaredShowFailed"));
    }

    @Test
    public void interStandsInOnlyWhenCatchOpenAndPaysMore() {
        startWith("R1=0.002,I1=0.002", ids("I1"), ids("R1"), 1).showRewared("a");
        idle();
        fill("R1=0.001,I1=0.002");
        manager.showRewared("b");
        idle();
        manager.showRewared("c");
        idle();
        manager.MaxInit(ids("I1"), ids("R1"), 0);
        manager.showRewared("d");
        idle();
        assertEquals(asList("NotRewaredAd ", "GiveReward ", "GiveReward ", "GiveReward "), only("NotRewaredAd|GiveReward"));
        assertTrue(has(adEvent("ReceivedReward", "R1", "b", "REWARDED"), adEvent("ReceivedReward", "I1", "c", "INTERSTITIAL"), adEvent("ReceivedReward", "R1", "d", "REWARDED"),
                analytics("AdImpression", "INTER_Applovin_AppLovin_I1_USD_0.002")));
    }

    @Test
    public void showInterShowsBestElseNotInterAd() {
        startWith("I1=0.001,I2=0.004", ids("I1", "I2"), ids("R1"), 0).showInter();
        idle();
        manager.showInter();
        idle();
        assertEquals(asList("CallBackInterAd not inter ad", "CallBackInterAd "), only("CallBackInterAd"));
        assertTrue(has(adEvent("VideoShown", "I2", "", "INTERSTITIAL"), analytics("AdRevenue", "INTER_AppLovin_I2_0.004")));
        assertFalse(sent().toString().contains("AdImpression"));
    }

    @Test
    public void bannerAddedOnceThenShownOrHidden() {
        manager = start("").adManager;
        ViewGroup root = activity.findViewById(android.R.id.content);
        int c = root.getChildCount();
        manager.ShowBanner();
        manager.HideBanner();
        manager.ShowBanner();
        View b = root.getChildAt(c);
        assertTrue(b instanceof MaxAdView);
        assertEquals(c + 1, root.getChildCount());
        assertEquals(View.VISIBLE, b.getVisibility());
        manager.HideBanner();
        assertEquals(View.GONE, b.getVisibility());
    }

    static long shown() { return ShadowLog.getLogsForTag("test1").stream().filter(l -> l.msg.endsWith("展示成功")).count(); }

    @Test
    public void appOpenShownOnceOnFirstLoadUnlessToGameFirst() {
        SDKManager.ToGame();
        start("YOUR_AD_UNIT_ID=0.001");
        assertEquals(0, shown());
        MainActivity.toGame = false;
        start("YOUR_AD_UNIT_ID=0.001");
        assertTrue(MainActivity.toGame);
        assertEquals(1, shown());
    }

    // the first unit fails at start, MaxInit's R1 fails at the 2 s retry and loads at the 4 s one
    @Test
    public void failedLoadRetriesWithBackoffThenEventsAndRevenueReachGame() {
        startWith("", ids("I1"), ids("R1"), 0);
        run(2000);
        assertEquals(2, count(analytics("Reward", "load_failMaxError{code=204, message=No Fill}")));
        fill("R1=0.003");
        run(3900);
        assertFalse(has(analytics("Reward", "load_success")));
        run(100);
        assertTrue(has(analytics("Reward", "load_success")));
        manager.showRewared("shop");
        idle();
        assertTrue(has(adEvent("VideoShown", "R1", "shop", "REWARDED"), analytics("AdImpression", "REWARDED_Applovin_AppLovin_R1_USD_0.003"),
                analytics("AdRevenue", "REWARDED_AppLovin_R1_0.003")));
        assertEquals("0.003", manager.sharedPreferences.getString("adRevenueTotal", ""));
    }

    @Test
    public void interRetryBackoffDoublesUpTo64s() {
        startWith("", ids("I1"), ids("R1"), 0).showInter();
        idle();
        String f = analytics("Inter", "load_fail");
        for (int d : new int[] {2, 4, 8, 16, 32, 64, 64}) {
            int c = count(f);
            run(d * 1000 - 1);
            assertEquals(c, count(f));
            run(1);
            assertEquals(c + 1, count(f));
        }
    }

    // listener driven directly: no onAdHidden follows a display failure in the flow
    @Test
    public void interInRewardModeRewardsOnCloseElseShowFailed() {
        manager = start("").adManager;
        MaxInterAd listener = new MaxInterAd(new MaxInterstitialAd("I9", activity), manager);
        MaxAd ad = (MaxAd) Proxy.newProxyInstance(MaxAd.class.getClassLoader(), new Class[] {MaxAd.class, MaxError.class}, (proxy, method, args) -> "I9");
        manager.isInterReward = true;
        listener.onAdDisplayed(ad);
        listener.onAdHidden(ad);
        listener.onAdDisplayFailed(ad, (MaxError) ad);
        listener.onAdHidden(ad);
        manager.isInterReward = false;
        listener.onAdDisplayFailed(ad, (MaxError) ad);
        assertEquals(asList("GiveReward ", "RewaredShowFailed ", "CallBackInterAd I9"), only("GiveReward|RewaredShowFailed|CallBackInterAd"));
    }

    @Test
    public void getReMainFalseFirstThenTrueOnLaterDaySameYear() {
        manager = start("").adManager;
        assertFalse(manager.getReMain());
        assertFalse(manager.getReMain());
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        manager.sharedPreferences.edit().putString("firstTime", "" + c.getTimeInMillis()).commit();
        assertEquals(c.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR), manager.getReMain());
    }

    @Test
    public void descriptiveDataTrueForSameYearDayNotTodayOrTomorrow() {
        int doy = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        assertTrue(AdManager.descriptiveData(day(doy > 2 ? -2 : 2)));
        assertFalse(AdManager.descriptiveData(day(0)));
        assertFalse(AdManager.descriptiveData(day(1)));
        assertFalse(AdManager.descriptiveData(day(-366)));
    }
}
