/*
 * Reads the screen's width and height in pixels from the display metrics of whatever Context is
 * passed in.
 */
package ai.solsavia.common.util;

import android.content.Context;

public class ScreenUtils {
    private ScreenUtils() {
    }

    /** In pixels. */
    public static int getPhoneWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** In pixels. */
    public static int getPhoneHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
