package ai.solsavia.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * App facts from the package info, and the first open time.
 */
public class AppUtils {
    static final String PREFS = "solsavia_common";

    private AppUtils() {
    }

    private static PackageInfo packageInfo() throws PackageManager.NameNotFoundException {
        Context context = ContextUtils.getApplication();
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /** In milliseconds. */
    public static long getFirstInstallTime() throws PackageManager.NameNotFoundException {
        return packageInfo().firstInstallTime;
    }

    public static String getAppVersionName() throws PackageManager.NameNotFoundException {
        return packageInfo().versionName;
    }

    /** In milliseconds: the time of the first call, stored and returned unchanged after. */
    public static synchronized long getFirstOpenTime() {
        SharedPreferences sp = ContextUtils.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long time = sp.getLong("first_open_time", 0L);
        if (time == 0L) {
            time = System.currentTimeMillis();
            sp.edit().putLong("first_open_time", time).apply();
        }
        return time;
    }
}
