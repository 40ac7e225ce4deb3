/*
 * Reports the running Application's network: the active connection's kind as one of the three int
 * codes, and the carrier name, MCC+MNC and country code from the telephony service. Each call
 * looks up its system service again through ContextUtils.getApplication. An absent service or a
 * null answer becomes TYPE_NONE or an empty string.
 */
package ai.solsavia.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network facts of the running Application.
 */
public class NetworkUtils {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_CELLULAR = 2;

    private NetworkUtils() {
    }

    /** 0 unknown or none, 1 wifi, 2 cellular. */
    @SuppressWarnings("deprecation")
    public static int getConnectType() {
        // Only a SecurityException is caught, and it falls through to TYPE_NONE.
        try {
            ConnectivityManager cm = (ConnectivityManager) ContextUtils.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // A network that exists but is still connecting counts as none.
            if (info == null || !info.isConnected()) return TYPE_NONE;
            if (info.getType() == ConnectivityManager.TYPE_WIFI) return TYPE_WIFI;
            // Other connected kinds, such as ethernet, also fall through to TYPE_NONE.
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) return TYPE_CELLULAR;
        } catch (SecurityException e) {
            // No ACCESS_NETWORK_STATE: unknown.
        }
        return TYPE_NONE;
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) ContextUtils.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /** The carrier's name, "" when unknown. */
    public static String getNetworkOperator() {
        TelephonyManager tm = telephony();
        // A missing service and a null name both give "".
        return tm == null ? "" : orEmpty(tm.getNetworkOperatorName());
    }

    /** MCC and MNC of the network, "" when unknown. */
    public static String getMCCMNC() {
        TelephonyManager tm = telephony();
        return tm == null ? "" : orEmpty(tm.getNetworkOperator());
    }

    public static String getNetworkCountryIso() {
        TelephonyManager tm = telephony();
        return tm == null ? "" : orEmpty(tm.getNetworkCountryIso());
    }
}
