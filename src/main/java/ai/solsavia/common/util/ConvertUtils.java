package ai.solsavia.common.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConvertUtils {
    private ConvertUtils() {
    }

    /**
     * One text per header name, its values joined with ","; the status line's null key is left
     * out. A null map gives an empty one.
     */
    public static Map<String, String> convertHeaderToMap(Map<String, List<String>> headers) {
        Map<String, String> map = new LinkedHashMap<>();
        if (headers == null) return map;
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() == null) continue;
            map.put(entry.getKey(), entry.getValue() == null ? "" : String.join(",", entry.getValue()));
        }
        return map;
    }
}
