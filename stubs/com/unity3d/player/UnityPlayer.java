// Stand-in for the Unity engine's UnityPlayer (the engine itself is not part of this project).
// UnitySendMessage prints each message on its own line and logs it under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String text) {
        String line = "UnitySendMessage " + gameObject + " " + method + " " + text;
        System.out.println(line);
        Log.i("Unity", line);
    }
}
