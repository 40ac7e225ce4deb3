package ai.solsavia.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceUtils {
    private static final String SESSION_ID = UUID.randomUUID().toString();

    private DeviceUtils() {
    }

    /** One id per process. */
    public static String getSessionId() {
        return SESSION_ID;
    }

    /** Made on the first call and kept in SharedPreferences. */
    public static synchronized String getUUID() {
        SharedPreferences sp = ContextUtils.getApplication()
                .getSharedPreferences(AppUtils.PREFS, Context.MODE_PRIVATE);
        String uuid = sp.getString("uuid", "");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    /** True when com.huawei.system.BuildEx reports the "harmony" brand; false when absent. */
    public static boolean isHarmonyOS() {
        try {
            Object brand = Class.forName("com.huawei.system.BuildEx").getMethod("getOsBrand").invoke(null);
            return "harmony".equalsIgnoreCase(String.valueOf(brand));
        } catch (Throwable e) {
            return false;
        }
    }
}
