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
    AdManager m;

    AdManager go(String fill, String[] inter, String[] reward, int catchOpen) {
        m = start(fill).adManager;
        m.MaxInit(inter, reward, catchOpen);
        return m;
    }

    static String[] s(String... x) { return x; }

    static String a(String k, String v) { return "ADAnalytics {\"key1\":\"" + k + "\",\"key2\":\"" + v + "\"}"; }

    static String ev(String e, String unit, String loc, String type) {
        return "OnAd" + e + "Event {\"adUnitId\":\"" + unit + "\",\"location\":\"" + loc + "\",\"adType\":\""
                + type + "\",\"adPlatform\":\"AppLovin\"}";
    }

    static List<String> g(String re) { return sent().stream().filter(x -> x.matches("(" + re + ") .*")).collect(Collectors.toList()); }

    static boolean has(String... x) { return sent().containsAll(asList(x)); }

    static int n(String x) { return Collections.frequency(sent(), x); }

    static void run(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static void fill(String f) { System.setProperty("applovin.fill", f); }

    static long day(int n) { Calendar c = Calendar.getInstance(); c.add(Calendar.DATE, n); return c.getTimeInMillis(); }

    // the first rewarded load then loads the interstitials (no fill for them)
    @Test
    public void startLoadsRewardedBannerThenInter() {
        start("YOUR_FIRST_REWARDED_AD_UNIT_ID=0.002,YOUR_BANNER_AD_UNIT_ID=0.0005");
        assertTrue(has(a("Reward", "load_success"), a("Banner", "load_success"), a("Inter", "load_fail")));
    }

    @Test
    public void maxInitIdsUsedByLaterLoads() {
        go("R1=0.001,I1=0.002", s("I1"), s("R1"), 1).showRewared("a");
        idle();
        assertTrue(has("NotRewaredAd ", a("Reward", "load_success"), a("Inter", "load_success")));
        assertEquals(0, n(a("Inter", "load_fail")));
    }

    @Test
    public void showRewaredShowsBestReadyUnitDroppingNotReady() {
        go("R1=0.001,R2=0.003", s("I1"), s("R1", "R2"), 0).showRewared("a");
        idle();
        fill("");
        m.showRewared("b");
        idle();
        m.showRewared("c");
        idle();
        m.showRewared("d");
        idle();
        assertEquals(asList("NotRewaredAd ", "GiveReward ", "GiveReward ", "NotRewaredAd "), g("NotRewaredAd|GiveReward"));
        assertTrue(has(ev("ReceivedReward", "R2", "b", "REWARDED"), ev("ReceivedReward", "R1", "c", "REWARDED")));
    }

    // the game calls from its own thread: the second show of one ad fails
    @Test
    public void secondShowOfOneRewardedAdSendsRewaredShowFailed() throws Exception {
        go("R1=0.001", s("I1"), s("R1"), 0).showRewared("a");
        idle();
        for (String l : s("b", "c")) {
            Thread t = new Thread(() -> m.showRewared(l));
            t.start();
            t.join();
        }
        idle();
        assertEquals(asList("NotRewaredAd ", "GiveReward ", "RewaredShowFailed MaxError{code=-23, message=Ad not ready}"),
                g("NotRewaredAd|GiveReward|RewaredShowFailed"));
    }

    @Test
    public void interStandsInOnlyWhenCatchOpenAndPaysMore() {
        go("R1=0.002,I1=0.002", s("I1"), s("R1"), 1).showRewared("a");
        idle();
        fill("R1=0.001,I1=0.002");
        m.showRewared("b");
        idle();
        m.showRewared("c");
        idle();
        m.MaxInit(s("I1"), s("R1"), 0);
        m.showRewared("d");
        idle();
        assertEquals(asList("NotRewaredAd ", "GiveReward ", "GiveReward ", "GiveReward "), g("NotRewaredAd|GiveReward"));
        assertTrue(has(ev("ReceivedReward", "R1", "b", "REWARDED"), ev("ReceivedReward", "I1", "c", "INTERSTITIAL"), ev("ReceivedReward", "R1", "d", "REWARDED"),
                a("AdImpression", "INTER_Applovin_AppLovin_I1_USD_0.002")));
    }

    @Test
    public void showInterShowsBestElseNotInterAd() {
        go("I1=0.001,I2=0.004", s("I1", "I2"), s("R1"), 0).showInter();
        idle();
        m.showInter();
        idle();
        assertEquals(asList("CallBackInterAd not inter ad", "CallBackInterAd "), g("CallBackInterAd"));
        assertTrue(has(ev("VideoShown", "I2", "", "INTERSTITIAL"), a("AdRevenue", "INTER_AppLovin_I2_0.004")));
        assertFalse(sent().toString().contains("AdImpression"));
    }

    @Test
    public void bannerAddedOnceThenShownOrHidden() {
        m = start("").adManager;
        ViewGroup root = activity.findViewById(android.R.id.content);
        int c = root.getChildCount();
        m.ShowBanner();
        m.HideBanner();
        m.ShowBanner();
        View b = root.getChildAt(c);
        assertTrue(b instanceof MaxAdView);
        assertEquals(c + 1, root.getChildCount());
        assertEquals(View.VISIBLE, b.getVisibility());
        m.HideBanner();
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
        go("", s("I1"), s("R1"), 0);
        run(2000);
        assertEquals(2, n(a("Reward", "load_failMaxError{code=204, message=No Fill}")));
        fill("R1=0.003");
        run(3900);
        assertFalse(has(a("Reward", "load_success")));
        run(100);
        assertTrue(has(a("Reward", "load_success")));
        m.showRewared("shop");
        idle();
        assertTrue(has(ev("VideoShown", "R1", "shop", "REWARDED"), a("AdImpression", "REWARDED_Applovin_AppLovin_R1_USD_0.003"),
                a("AdRevenue", "REWARDED_AppLovin_R1_0.003")));
        assertEquals("0.003", m.sharedPreferences.getString("adRevenueTotal", ""));
    }

    @Test
    public void interRetryBackoffDoublesUpTo64s() {
        go("", s("I1"), s("R1"), 0).showInter();
        idle();
        String f = a("Inter", "load_fail");
        for (int d : new int[] {2, 4, 8, 16, 32, 64, 64}) {
            int c = n(f);
            run(d * 1000 - 1);
            assertEquals(c, n(f));
            run(1);
            assertEquals(c + 1, n(f));
        }
    }

    // listener driven directly: no onAdHidden follows a display failure in the flow
    @Test
    public void interInRewardModeRewardsOnCloseElseShowFailed() {
        m = start("").adManager;
        MaxInterAd l = new MaxInterAd(new MaxInterstitialAd("I9", activity), m);
        MaxAd ad = (MaxAd) Proxy.newProxyInstance(MaxAd.class.getClassLoader(), new Class[] {MaxAd.class, MaxError.class}, (p, x, y) -> "I9");
        m.isInterReward = true;
        l.onAdDisplayed(ad);
        l.onAdHidden(ad);
        l.onAdDisplayFailed(ad, (MaxError) ad);
        l.onAdHidden(ad);
        m.isInterReward = false;
        l.onAdDisplayFailed(ad, (MaxError) ad);
        assertEquals(asList("GiveReward ", "RewaredShowFailed ", "CallBackInterAd I9"), g("GiveReward|RewaredShowFailed|CallBackInterAd"));
    }

    @Test
    public void getReMainFalseFirstThenTrueOnLaterDaySameYear() {
        m = start("").adManager;
        assertFalse(m.getReMain());
        assertFalse(m.getReMain());
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        m.sharedPreferences.edit().putString("firstTime", "" + c.getTimeInMillis()).commit();
        assertEquals(c.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR), m.getReMain());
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
