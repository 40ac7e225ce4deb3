package ai.solsavia.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class IOUtils {
    private IOUtils() {
    }

    /** Disconnects; null does nothing. */
    public static void close(HttpURLConnection con) {
        if (con != null) con.disconnect();
    }

    /** Copies all of in to out; a null input copies nothing. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        if (in == null) return;
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }
}
