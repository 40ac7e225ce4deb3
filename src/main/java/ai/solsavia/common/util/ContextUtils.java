package ai.solsavia.common.util;

import android.app.Application;

/**
 * The running Application, found without anyone handing it in.
 */
public class ContextUtils {
    private ContextUtils() {
    }

    /** ActivityThread.currentApplication() by reflection; null when there is none. */
    public static Application getApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
