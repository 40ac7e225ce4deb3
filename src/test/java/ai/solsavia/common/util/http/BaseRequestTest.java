/*
 * Runs BaseRequest against a local JDK HttpServer, started on a free port before each test and
 * stopped after it. The server echoes the method, path and body, picks the status by path, and
 * always sends two Tag values and a Location. From the answer, each test can tell which request
 * arrived and how BaseRequest split success, error, redirect and headers. The last test also swaps
 * the JVM's default proxy and the log settings, and restores them in finally.
 */
package ai.solsavia.common.util.http;

import static org.junit.Assert.*;

import ai.solsavia.common.util.AppUtils;
import ai.solsavia.common.util.DeviceUtils;
import ai.solsavia.common.util.log.LogSettings;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.util.Set;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseRequestTest {
    HttpServer server;
    String url;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back for url below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes());
            // For example, a POST of {"a":1} to /ok answers "POST /ok{"a":1}".
            byte[] answer = (exchange.getRequestMethod() + " " + path + body).getBytes();
            exchange.getResponseHeaders().add("Tag", "1");
            // Two values under one name check that BaseRequest joins them with commas.
            exchange.getResponseHeaders().add("Tag", "2");
            exchange.getResponseHeaders().add("Location", "/ok");
            // /ok gives 200, /moved gives a 302 pointing at /ok through Location, and any other
            // path gives 404.
            exchange.sendResponseHeaders(path.equals("/ok") ? 200 : path.equals("/moved") ? 302 : 404, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes);
    }

    // 200 body in response, other codes' body in msg, 3xx kept without redirects, POST body sent, headers one text each.
    @Test
    public void getAndPost() throws Exception {
        HttpResponse response = BaseRequest.get(url + "/ok", null, true);
        assertEquals("GET /ok", text(response.getResponse()));
        assertNull(response.getMsg());
        // The values are compared as a set, so either order of the joined text passes.
        assertEquals(Set.of("1", "2"), Set.of(response.getHeaders().get("Tag").split(",")));
        assertFalse(response.getHeaders().containsKey(null));
        response = BaseRequest.get(url + "/no", null, true);
        assertEquals(404, response.getCode());
        assertEquals("GET /no", response.getMsg());
        assertNull(response.getResponse());
        // With redirects off, the 302 is returned as it is, with its body in msg.
        response = BaseRequest.get(url + "/moved", null, false);
        assertEquals(302, response.getCode());
        assertEquals("GET /moved", response.getMsg());
        assertEquals("GET /ok", text(BaseRequest.get(url + "/moved", null, true).getResponse()));
        response = BaseRequest.postWithException(url + "/ok", null, "{\"a\":1}".getBytes());
        assertEquals("POST /ok{\"a\":1}", text(response.getResponse()));
        // An empty url gives null rather than an exception.
        assertNull(BaseRequest.postWithException("", null, new byte[1]));
    }

    @Test
    public void baseRequestFields() throws Exception {
        JSONObject fields = BaseRequest.baseRequestFields();
        assertEquals("com.unity3d.player", fields.getString("bundle"));
        assertEquals(AppUtils.getAppVersionName(), fields.optString("appv", null));
        // Both times are sent in whole seconds.
        assertEquals(AppUtils.getFirstOpenTime() / 1000, fields.getLong("flt"));
        assertEquals(AppUtils.getFirstInstallTime() / 1000, fields.getLong("fit"));
        assertEquals(DeviceUtils.getSessionId(), fields.getString("session"));
        // uid is the same on a second call.
        assertEquals(fields.getString("uid"), BaseRequest.baseRequestFields().getString("uid"));
        assertFalse(fields.has("oaid"));
    }

    // Dev debug keeps the system proxy (dead here), otherwise NO_PROXY reaches the server.
    @Test
    public void devDebugDecidesProxy() throws Exception {
        ProxySelector before = ProxySelector.getDefault();
        boolean devDebug = LogSettings.isDevDebugEnabled();
        boolean debug = LogSettings.isDebugEnabled();
        // Binding and then closing a socket leaves a port that nothing listens on, so any request
        // routed through this proxy fails.
        ServerSocket dead = new ServerSocket(0);
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", dead.getLocalPort())));
        dead.close();
        try {
            // Flipping the plain debug flag first shows that dev debug follows setSuDebug, not
            // that flag.
            LogSettings.setDebugEnabled(!debug);
            assertEquals(!debug, LogSettings.isDebugEnabled());
            LogSettings.setSuDebug(true);
            assertTrue(LogSettings.isDevDebugEnabled());
            // With dev debug on, the request goes through the dead proxy and throws IOException.
            assertThrows(IOException.class, () -> BaseRequest.get(url + "/ok", null, true));
            LogSettings.setSuDebug(false);
            assertFalse(LogSettings.isDevDebugEnabled());
            // With dev debug off, the request skips the proxy and gets 200.
            assertEquals(200, BaseRequest.get(url + "/ok", null, true).getCode());
        } finally {
            ProxySelector.setDefault(before);
            LogSettings.setSuDebug(devDebug);
            LogSettings.setDebugEnabled(debug);
        }
    }
}
