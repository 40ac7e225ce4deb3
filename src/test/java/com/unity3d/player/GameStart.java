package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.Ad.AdManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Starts the game as ./start does, and reads what reaches the game through Unity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReviewManagerFactory.class, instrumentedPackages = "com.google.android.play.core.review")
public abstract class GameStart {
    protected MainActivity activity;

    @Before
    public void freshProcess() {
        MainActivity.toGame = false;
        AdManager.actionName = "";
    }

    /** Starts MainActivity with the ad stand-in's fill ("unitId=revenue,..."). */
    protected MainActivity start(String fill) {
        System.setProperty("applovin.fill", fill);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the clock run until the game got the message, for up to 5 s. */
    protected static boolean waitFor(String message) throws InterruptedException {
        return waitUntil(() -> sent().contains(message));
    }

    /** Lets the main looper and the clock run until the condition holds, for up to 5 s. */
    protected static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    /** Every message that reached the game, as "method text". */
    protected static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg.substring("UnitySendMessage SDK ".length()));
        }
        return messages;
    }
}
