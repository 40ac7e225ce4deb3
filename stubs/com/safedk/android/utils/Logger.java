// Stand-in for SafeDK's Logger (not served): logs with android.util.Log.
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    private Logger() {}

    public static void d(String text) {
        Log.d("SafeDK", text);
    }
}
