/*
 * Static switches for debug modes, each reading or writing state on u2bbu2bcu2bdu2c8.u2bb.ʻ.
 * BaseRequest.openConWithProxy reads isDevDebugEnabled to decide whether connections may use a
 * proxy.
 */
package ai.solsavia.common.util.log;

import ai.solsavia.analyse.code.u2bbu2bcu2bdu2c8;

/**
 * 日志设置
 */
public class LogSettings {
    private LogSettings() {
    }

    public static boolean isDebugEnabled() {
        int unused = u2bbu2bcu2bdu2c8.ʽ;
        return u2bbu2bcu2bdu2c8.u2bb.ʻ.ʻ();
    }

    /**
     * 开发调试模式
     */
    public static boolean isDevDebugEnabled() {
        int unused = u2bbu2bcu2bdu2c8.ʽ;
        return u2bbu2bcu2bdu2c8.u2bb.ʻ.ʼ();
    }

    /**
     * 设置debug
     *
     * @param enableDebug
     */
    public static void setDebugEnabled(boolean enableDebug) {
        int unused = u2bbu2bcu2bdu2c8.ʽ;
        u2bbu2bcu2bdu2c8.u2bb.ʻ.ʻ = enableDebug;
    }

    /**
     * 设置超级debug
     *
     * @param enableDebug
     */
    public static void setSuDebug(boolean enableDebug) {
        int unused = u2bbu2bcu2bdu2c8.ʽ;
        // Writes ʻʼ, a different field from the ʻ written by setDebugEnabled.
        u2bbu2bcu2bdu2c8.u2bb.ʻ.ʻʼ = enableDebug;
    }

}
