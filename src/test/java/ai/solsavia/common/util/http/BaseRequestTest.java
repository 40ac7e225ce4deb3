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
    HttpServer srv;
    String url;

    @Before
    public void serve() throws IOException {
        srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            String in = new String(x.getRequestBody().readAllBytes());
            byte[] out = (x.getRequestMethod() + " " + p + in).getBytes();
            x.getResponseHeaders().add("Tag", "1");
            x.getResponseHeaders().add("Tag", "2");
            x.getResponseHeaders().add("Location", "/ok");
            x.sendResponseHeaders(p.equals("/ok") ? 200 : p.equals("/moved") ? 302 : 404, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        srv.start();
        url = "http://127.0.0.1:" + srv.getAddress().getPort();
    }

    @After
    public void stop() {
        srv.stop(0);
    }

    static String s(byte[] b) {
        return b == null ? null : new String(b);
    }

    // 200 body in response, other codes' body in msg, 3xx kept without redirects, POST body sent, headers one text each.
    @Test
    public void getAndPost() throws Exception {
        HttpResponse r = BaseRequest.get(url + "/ok", null, true);
        assertEquals("GET /ok", s(r.getResponse()));
        assertNull(r.getMsg());
        assertEquals(Set.of("1", "2"), Set.of(r.getHeaders().get("Tag").split(",")));
        assertFalse(r.getHeaders().containsKey(null));
        r = BaseRequest.get(url + "/no", null, true);
        assertEquals(404, r.getCode());
        assertEquals("GET /no", r.getMsg());
        assertNull(r.getResponse());
        r = BaseRequest.get(url + "/moved", null, false);
        assertEquals(302, r.getCode());
        assertEquals("GET /moved", r.getMsg());
        assertEquals("GET /ok", s(BaseRequest.get(url + "/moved", null, true).getResponse()));
        r = BaseRequest.postWithException(url + "/ok", null, "{\"a\":1}".getBytes());
        assertEquals("POST /ok{\"a\":1}", s(r.getResponse()));
        assertNull(BaseRequest.postWithException("", null, new byte[1]));
    }

    @Test
    public void baseRequestFields() throws Exception {
        JSONObject f = BaseRequest.baseRequestFields();
        assertEquals("com.unity3d.player", f.getString("bundle"));
        assertEquals(AppUtils.getAppVersionName(), f.optString("appv", null));
        assertEquals(AppUtils.getFirstOpenTime() / 1000, f.getLong("flt"));
        assertEquals(AppUtils.getFirstInstallTime() / 1000, f.getLong("fit"));
        assertEquals(DeviceUtils.getSessionId(), f.getString("session"));
        assertEquals(f.getString("uid"), BaseRequest.baseRequestFields().getString("uid"));
        assertFalse(f.has("oaid"));
    }

    // Dev debug keeps the system proxy (dead here), otherwise NO_PROXY reaches the server.
    @Test
    public void devDebugDecidesProxy() throws Exception {
        ProxySelector old = ProxySelector.getDefault();
        boolean dev = LogSettings.isDevDebugEnabled(), dbg = LogSettings.isDebugEnabled();
        ServerSocket dead = new ServerSocket(0);
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", dead.getLocalPort())));
        dead.close();
        try {
            LogSettings.setDebugEnabled(!dbg);
            assertEquals(!dbg, LogSettings.isDebugEnabled());
            LogSettings.setSuDebug(true);
            assertTrue(LogSettings.isDevDebugEnabled());
            assertThrows(IOException.class, () -> BaseRequest.get(url + "/ok", null, true));
            LogSettings.setSuDebug(false);
            assertFalse(LogSettings.isDevDebugEnabled());
            assertEquals(200, BaseRequest.get(url + "/ok", null, true).getCode());
        } finally {
            ProxySelector.setDefault(old);
            LogSettings.setSuDebug(dev);
            LogSettings.setDebugEnabled(dbg);
        }
    }
}
