/*
 * Collects device, app, locale and network details into a JSON object, and sends GET and POST
 * requests with HttpURLConnection. Both get and postWithException open a connection through
 * openConWithProxy, add the caller's headers with setHeaders, then call parseResponse, which reads
 * the status code, headers and body through getResponseByte into an HttpResponse. The connection
 * is passed to IOUtils.close in a finally block, so the whole body is read into memory before the
 * method returns. Whether a proxy may be used depends on LogSettings.isDevDebugEnabled at the
 * moment each connection opens.
 */
package ai.solsavia.common.util.http;

import ai.solsavia.common.DeviceIdsManager;
import ai.solsavia.common.util.AppUtils;
import ai.solsavia.common.util.ContextUtils;
import ai.solsavia.common.util.ConvertUtils;
import ai.solsavia.common.util.DeviceUtils;
import ai.solsavia.common.util.IOUtils;
import ai.solsavia.common.util.NetworkUtils;
import ai.solsavia.common.util.ScreenUtils;
import ai.solsavia.common.util.log.LogSettings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseRequest {
    private BaseRequest() {
    }

    public static JSONObject baseRequestFields() throws PackageManager.NameNotFoundException, JSONException {
        Context context = ContextUtils.getApplication();

        JSONObject jsonObject = new JSONObject();
        // fit and flt are sent in whole seconds because integer division truncates, so 5_999 ms
        // becomes 5; ts below stays in milliseconds.
        jsonObject.put("fit", AppUtils.getFirstInstallTime() / 1000L);
        jsonObject.put("flt", AppUtils.getFirstOpenTime() / 1000L);
        // The raw offset in milliseconds divided by 60000 gives minutes, so 28_800_000 ms is sent
        // as 480; the raw offset leaves out daylight saving.
        jsonObject.put("zo", TimeZone.getDefault().getRawOffset() / 60000);
        jsonObject.put("tz", TimeZone.getDefault().getID());
        jsonObject.put("session", DeviceUtils.getSessionId());
        jsonObject.put("uid", DeviceUtils.getUUID());

        // oaid, lang and gcy are put only when non-empty, so receivers must accept requests
        // without these keys.
        String oaid = DeviceIdsManager.getOaid();
        if (!TextUtils.isEmpty(oaid)) {
            jsonObject.put("oaid", oaid);
        }
        String lang = Locale.getDefault().getLanguage();
        if (!TextUtils.isEmpty(lang)) {
            jsonObject.put("lang", lang);
        }

        jsonObject.put("bundle", context.getPackageName());
        jsonObject.put("make", Build.MANUFACTURER);
        jsonObject.put("brand", Build.BRAND);
        jsonObject.put("model", Build.MODEL);
        // os is 2 when DeviceUtils.isHarmonyOS is true and 1 otherwise; sdk and sdkv are fixed
        // values.
        jsonObject.put("os", DeviceUtils.isHarmonyOS() ? 2 : 1);
        jsonObject.put("sdk", 1);
        jsonObject.put("osv", Build.VERSION.RELEASE);
        jsonObject.put("appv", AppUtils.getAppVersionName());
        jsonObject.put("sdkv", "1.0.1");
        jsonObject.put("width", ScreenUtils.getPhoneWidth(context));
        jsonObject.put("height", ScreenUtils.getPhoneHeight(context));
        jsonObject.put("ts", System.currentTimeMillis());
        jsonObject.put("contype", NetworkUtils.getConnectType());
        jsonObject.put("carrier", NetworkUtils.getNetworkOperator());
        jsonObject.put("mccmnc", NetworkUtils.getMCCMNC());
        String networkCountryIso = NetworkUtils.getNetworkCountryIso();
        if (!TextUtils.isEmpty(networkCountryIso)) {
            jsonObject.put("gcy", networkCountryIso);
        }

        return jsonObject;
    }

    public static HttpResponse get(String url, Map<String, String> headers, boolean autoRedirects) throws IOException {
        HttpURLConnection con = null;
        try {
            con = openConWithProxy(url);
            con.setRequestMethod("GET");
            con.setInstanceFollowRedirects(autoRedirects);
            setHeaders(con, headers);
            return parseResponse(con, true);
        } finally {
            IOUtils.close(con);
        }
    }

    /**
     * HttpURLConnection.getInputStream throws for error statuses such as 404, so the body is then
     * read from the error stream. The content length is -1 when the server sends none; the buffer
     * then starts at 10240 bytes, otherwise at the declared size, and grows as needed.
     */
    public static byte[] getResponseByte(HttpURLConnection con) throws IOException {

        int contentLength = con.getContentLength();
        InputStream inputStream;
        try {
            inputStream = con.getInputStream();
        } catch (IOException e) {
            inputStream = con.getErrorStream();
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(contentLength == -1 ? 10240 : contentLength);

        IOUtils.copy(inputStream, out);
        out.close();
        return out.toByteArray();
    }


    public static HttpURLConnection openConWithProxy(String uri) throws IOException {
        URL url = new URL(uri);

        // 开发或测试环境, 则添加代理信息
        HttpURLConnection con;
        // With dev debug on, the connection uses the system's default proxy selection; otherwise
        // Proxy.NO_PROXY makes it connect directly and ignore any configured proxy.
        if (LogSettings.isDevDebugEnabled()) {
            con = (HttpURLConnection) url.openConnection();
        } else {
            con = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        }

        con.setConnectTimeout(10000);
        con.setReadTimeout(30000);
        return con;
    }

    private static HttpResponse parseResponse(HttpURLConnection con, boolean readBody) throws IOException {

        HttpResponse response = new HttpResponse();
        // getResponseCode sends the request if it has not gone out yet and waits for the status
        // line; ConvertUtils then flattens the header fields into the String map HttpResponse
        // holds.
        int resCode = con.getResponseCode();
        response.setCode(resCode);

        response.setHeader(ConvertUtils.convertHeaderToMap(con.getHeaderFields()));

        if (readBody) {
            // Only 200 fills response; every other code, other 2xx included, lands in msg as text
            // in the platform default charset. readBody false would leave the body unread; both
            // callers in this class pass true.
            if (resCode == HttpURLConnection.HTTP_OK)
                response.setResponse(getResponseByte(con));
            else
                response.setMsg(new String(getResponseByte(con)));
        }
        return response;
    }

    public static HttpResponse postWithException(String url, Map<String, String> headers, byte[] bytes) throws IOException {
        // An empty or null URL returns null without opening a connection, so callers must handle a
        // null response.
        if (TextUtils.isEmpty(url)) return null;
        HttpURLConnection con = null;
        try {
            con = openConWithProxy(url);
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setDoInput(true);
            // Redirects are not followed here, so a 3xx status comes back as is, with its body in
            // msg.
            con.setInstanceFollowRedirects(false);
            setHeaders(con, headers);
            // setDoOutput has to be set before getOutputStream; with a null or empty array no body
            // is written.
            if (bytes != null && bytes.length > 0) {
                con.setDoOutput(true);
                OutputStream out = con.getOutputStream();
                out.write(bytes);
                out.flush();
                out.close();
            }
            return parseResponse(con, true);
        } finally {
            IOUtils.close(con);
        }
    }

    private static void setHeaders(HttpURLConnection con, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // addRequestProperty appends, so a header already on the connection gets a second
                // value instead of being replaced.
                con.addRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }
}
