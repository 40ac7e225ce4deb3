package ai.solsavia.common;

/**
 * Device ids. The OAID comes from the device maker's service, which this device lacks.
 */
public class DeviceIdsManager {
    private DeviceIdsManager() {
    }

    /** The OAID, or "" when the maker's service is absent. */
    public static String getOaid() {
        return "";
    }
}
