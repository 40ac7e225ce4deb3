/*
 * Static bridge between Java and Unity: callUnity messages the Unity object "SDK", ToGame sets
 * MainActivity.toGame, and SetAB stores a table name only when none is stored, so the first one
 * stays.
 */
package com.unity3d.player;

import com.unity3d.player.util.Util;

public class SDKManager {

    public static void callUnity(String callBackTitle, String param) {
        UnityPlayer.UnitySendMessage("SDK", callBackTitle, param);
    }

    public static void ToGame() {
        MainActivity.toGame = true;
    }

    public static void SetAB(String table) {
        String AorB = Util.instance().getStringValueWithSharedPreferences("AorB");
        if (AorB.equals("")) {
            Util.instance().setSharedPreferencesWithString("AorB", table);
        }
    }
}
