/*
 * Checks SDKManager's static calls. callUnity sends the name and argument joined by a space,
 * ToGame sets MainActivity.toGame, and a second SetAB leaves the first stored AorB value in place.
 */
package com.unity3d.player;

import static org.junit.Assert.*;

import com.unity3d.player.util.Util;
import org.junit.Test;

public class SDKManagerTest extends GameStart {
    @Test
    public void callUnityToGameAndStickyAB() {
        start("");
        SDKManager.callUnity("Hello", "x");
        assertTrue(sent().contains("Hello x"));
        SDKManager.ToGame();
        assertTrue(MainActivity.toGame);
        SDKManager.SetAB("A");
        SDKManager.SetAB("B");
        assertEquals("A", Util.instance().getStringValueWithSharedPreferences("AorB"));
    }
}
