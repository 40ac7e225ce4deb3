/*
 * Drives AdManager through MainActivity's start under Robolectric, with the fill set per unit id
 * as "unitId=revenue,...". It checks the messages the game receives. Time moves only through idle
 * and run on the main looper, so load retries fire exactly at their delays. The helpers build the
 * expected message texts and filter or count the sent list.
 */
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

    /**
     * Starts the game, then hands MaxInit the interstitial ids, the rewarded ids and the catchOpen
     * switch that later loads use.
     */
    AdManager startWith(String fill, String[] inter, String[] reward, int catchOpen) {
        manager = start(fill).adManager;
        manager.MaxInit(inter, reward, catchOpen);
        return manager;
    }

    static String[] ids(String... unitIds) {
        return unitIds;
    }

    /**
     * Builds the ADAnalytics text; ("Reward", "load_success") gives JSON with key1 Reward and key2
     * load_success.
     */
    static String analytics(String key, String value) {
        return "ADAnalytics {\"key1\":\"" + key + "\",\"key2\":\"" + value + "\"}";
    }

    static String adEvent(String event, String unit, String location, String type) {
        return "OnAd" + event + "Event {\"adUnitId\":\"" + unit + "\",\"location\":\"" + location + "\",\"adType\":\""
                + type + "\",\"adPlatform\":\"AppLovin\"}";
    }

    /**
     * Keeps, in sent order, the messages whose method is one of the names joined by "|" in
     * methods.
     */
    static List<String> only(String methods) {
        return sent().stream().filter(message -> message.matches("(" + methods + ") .*")).collect(Collectors.toList());
    }

    static boolean has(String... messages) {
        return sent().containsAll(asList(messages));
    }

    static int count(String message) {
        return Collections.frequency(sent(), message);
    }

    /**
     * Advances the main looper's clock by millis and runs what falls due, such as a delayed
     * reload.
     */
    static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Sets the fill seen by loads from now on; "" lets no unit fill, so those loads fail with No
     * Fill.
     */
    static void fill(String fill) {
        System.setProperty("applovin.fill", fill);
    }

    static long day(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        return calendar.getTimeInMillis();
    }

    // the first rewarded load then loads the interstitials (no fill for them)
    @Test
    public void startLoadsRewardedBannerThenInter() {
        // Only the rewarded and banner units get a fill here.
        start("YOUR_FIRST_REWARDED_AD_UNIT_ID=0.002,YOUR_BANNER_AD_UNIT_ID=0.0005");
        assertTrue(has(analytics("Reward", "load_success"), analytics("Banner", "load_success"), analytics("Inter", "load_fail")));
    }

    @Test
    public void maxInitIdsUsedByLaterLoads() {
        // The show before idle finds nothing loaded, giving NotRewaredAd. Idling then loads R1 and
        // I1 from MaxInit's ids, so no interstitial load fails.
        startWith("R1=0.001,I1=0.002", ids("I1"), ids("R1"), 1).showRewared("a");
        idle();
        assertTrue(has("NotRewaredAd ", analytics("Reward", "load_success"), analytics("Inter", "load_success")));
        assertEquals(0, count(analytics("Inter", "load_fail")));
    }

    @Test
    public void showRewaredShowsBestReadyUnitDroppingNotReady() {
        // Trace: a comes before any load, so it gets NotRewaredAd. The fill is then emptied, so
        // nothing reloads. b shows R2 at 0.003 over R1 at 0.001, c shows the remaining R1, and d
        // finds none.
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
        // No idle runs between the two threads, so nothing reloads and c tries the ad that b
        // already showed.
        startWith("R1=0.001", ids("I1"), ids("R1"), 0).showRewared("a");
        idle();
        for (String location : ids("b", "c")) {
            Thread thread = new Thread(() -> manager.showRewared(location));
            thread.start();
            thread.join();
        }
        idle();
        assertEquals(asList("NotRewaredAd ", "GiveReward ", "RewaredShowFailed MaxError{code=-23, message=Ad not ready}"),
                only("NotRewaredAd|GiveReward|RewaredShowFailed"));
    }

    @Test
    public void interStandsInOnlyWhenCatchOpenAndPaysMore() {
        // Trace with catchOpen 1: a comes before loading. b weighs R1 at 0.002 against I1 at
        // 0.002, and since I1 is not higher, R1 shows. R1 reloads at 0.001, so c shows I1 as the
        // reward. showInter uses the reloaded I1. After MaxInit with catchOpen 0, d takes R1 even
        // though I1 pays more.
        startWith("R1=0.002,I1=0.002", ids("I1"), ids("R1"), 1).showRewared("a");
        idle();
        fill("R1=0.001,I1=0.002");
        manager.showRewared("b");
        idle();
        manager.showRewared("c");
        idle();
        manager.showInter();
        idle();
        manager.MaxInit(ids("I1"), ids("R1"), 0);
        manager.showRewared("d");
        idle();
        assertEquals(asList("NotRewaredAd ", "GiveReward ", "GiveReward ", "CallBackInterAd ", "GiveReward "),
                only("NotRewaredAd|GiveReward|CallBackInterAd"));
        assertTrue(has(adEvent("ReceivedReward", "R1", "b", "REWARDED"), adEvent("ReceivedReward", "I1", "c", "INTERSTITIAL"), adEvent("ReceivedReward", "R1", "d", "REWARDED"),
                analytics("AdImpression", "INTER_Applovin_AppLovin_I1_USD_0.002")));
    }

    @Test
    public void showInterShowsBestReadyUnitDroppingNotReadyElseNotInterAd() {
        // Trace: the first showInter comes before loading, so it gets not inter ad. With the fill
        // emptied, the next show takes I2 at 0.004 before I1 at 0.001.
        startWith("I1=0.001,I2=0.004", ids("I2", "I1"), ids("R1"), 0).showInter();
        idle();
        fill("");
        manager.showInter();
        idle();
        manager.showInter();
        idle();
        assertEquals(asList("CallBackInterAd not inter ad", "CallBackInterAd ", "CallBackInterAd "), only("CallBackInterAd"));
        assertTrue(has(adEvent("VideoShown", "I2", "", "INTERSTITIAL"), analytics("AdRevenue", "INTER_AppLovin_I2_0.004"),
                adEvent("VideoShown", "I1", "", "INTERSTITIAL")));
        assertFalse(sent().toString().contains("AdImpression"));
    }

    @Test
    public void bannerAddedOnceThenShownOrHidden() {
        manager = start("").adManager;
        ViewGroup root = activity.findViewById(android.R.id.content);
        int childCount = root.getChildCount();
        // The banner is shown, hidden and shown again, yet only one view is added to the content
        // root.
        manager.ShowBanner();
        manager.HideBanner();
        manager.ShowBanner();
        View banner = root.getChildAt(childCount);
        assertTrue(banner instanceof MaxAdView);
        assertEquals(childCount + 1, root.getChildCount());
        assertEquals(View.VISIBLE, banner.getVisibility());
        manager.HideBanner();
        assertEquals(View.GONE, banner.getVisibility());
    }

    static long shown() {
        // Counts the app open ad's shows from the log lines under tag test1 that end with its
        // success text.
        return ShadowLog.getLogsForTag("test1").stream().filter(item -> item.msg.endsWith("展示成功")).count();
    }

    @Test
    public void appOpenShownOnceOnFirstLoadUnlessToGameFirst() {
        // Calling ToGame before start keeps the app open ad from showing.
        SDKManager.ToGame();
        start("YOUR_AD_UNIT_ID=0.001");
        assertEquals(0, shown());
        // After the reset, the load during start shows the ad once, and toGame is found set
        // afterwards.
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
        // R1's 4 s retry is due 2000 + 4000 = 6000 ms in, so at 5900 ms it has not run, and 100 ms
        // more brings the load.
        run(3900);
        assertFalse(has(analytics("Reward", "load_success")));
        run(100);
        assertTrue(has(analytics("Reward", "load_success")));
        manager.showRewared("shop");
        idle();
        assertTrue(has(adEvent("VideoShown", "R1", "shop", "REWARDED"), analytics("AdImpression", "REWARDED_Applovin_AppLovin_R1_USD_0.003"),
                analytics("AdRevenue", "REWARDED_AppLovin_R1_0.003")));
        // Util stores 0.0 plus 0.003 as text under adRevenueTotal.
        assertEquals("0.003", manager.sharedPreferences.getString("adRevenueTotal", ""));
    }

    @Test
    public void interRetryBackoffDoublesUpTo64s() {
        startWith("", ids("I1"), ids("R1"), 0).showInter();
        idle();
        String loadFail = analytics("Inter", "load_fail");
        // Each wait doubles from 2 s and then stays at 64 s. One millisecond before each due time
        // no new failure appears, and exactly one appears at it.
        for (int seconds : new int[] {2, 4, 8, 16, 32, 64, 64}) {
            int before = count(loadFail);
            run(seconds * 1000 - 1);
            assertEquals(before, count(loadFail));
            run(1);
            assertEquals(before + 1, count(loadFail));
        }
    }

    // listener driven directly: in the flow a display failure needs a race between isReady and showAd
    @Test
    public void interInRewardModeRewardsOnCloseElseShowFailed() {
        manager = start("").adManager;
        MaxInterAd listener = new MaxInterAd(new MaxInterstitialAd("I9", activity), manager);
        // One object serves as both MaxAd and MaxError, and every call on it answers "I9", which
        // gives the unit id and error text in the messages.
        MaxAd maxAd = (MaxAd) Proxy.newProxyInstance(MaxAd.class.getClassLoader(), new Class[] {MaxAd.class, MaxError.class}, (proxy, method, args) -> "I9");
        manager.isInterReward = true;
        listener.onAdDisplayed(maxAd);
        // In reward mode, a display followed by a hide sends GiveReward.
        listener.onAdHidden(maxAd);
        manager.isInterReward = true;
        // The first failure in reward mode sends RewaredShowFailed. The second, with reward mode
        // no longer set, sends CallBackInterAd.
        listener.onAdDisplayFailed(maxAd, (MaxError) maxAd);
        listener.onAdDisplayFailed(maxAd, (MaxError) maxAd);
        assertEquals(asList("GiveReward ", "RewaredShowFailed I9", "CallBackInterAd I9"),
                only("GiveReward|RewaredShowFailed|CallBackInterAd"));
    }

    @Test
    public void getReMainFalseFirstThenTrueOnLaterDaySameYear() {
        manager = start("").adManager;
        assertFalse(manager.getReMain());
        // A second call on the same day is still false.
        assertFalse(manager.getReMain());
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        // With the stored first time a day back, the result is true only when yesterday falls in
        // this year, so on 1 January it stays false.
        manager.sharedPreferences.edit().putString("firstTime", "" + calendar.getTimeInMillis()).commit();
        assertEquals(calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR), manager.getReMain());
    }

    @Test
    public void descriptiveDataTrueForSameYearDayNotTodayOrTomorrow() {
        int dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // Two days back stays in this year once the day of year passes 2; on 1 or 2 January, two
        // days ahead is used instead.
        assertTrue(AdManager.descriptiveData(day(dayOfYear > 2 ? -2 : 2)));
        assertFalse(AdManager.descriptiveData(day(0)));
        assertFalse(AdManager.descriptiveData(day(1)));
        // 366 days back always lands in an earlier year.
        assertFalse(AdManager.descriptiveData(day(-366)));
    }
}
