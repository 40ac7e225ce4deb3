// Stand-in for Play Games Services v2's PlayGamesSdk (PGS v2 is not served by any registry here).
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    static volatile boolean initialized;

    private PlayGamesSdk() {}

    public static void initialize(Context context) {
        if (context == null) throw new NullPointerException("context");
        initialized = true;
    }
}
