/*
 * Tests IAPManager with a fake billing client and a local HTTP server standing in for the
 * order-check endpoint. A paid purchase is posted to the server. On code 200 it is reported,
 * given, and then consumed for type 1 items or acknowledged for type 2, while a refusal answers
 * PayCannel. A missing connection, an unknown id or a cancel answers PayCannel, an already-owned
 * item is given only for type 2, and a SERVICE_TIMEOUT connect retries after ten seconds.
 */
package com.unity3d.player.sdk;

import static java.util.Collections.frequency;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.FakeBillingClient;
import com.unity3d.player.GameStart;
import com.unity3d.player.Params;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class IAPManagerTest extends GameStart {
    /**
     * These fields are volatile because the server's handler thread writes posted and reads reply,
     * while the test thread does the opposite.
     */
    private volatile String reply, posted;

    /** As in a fresh process: no connection, no product list (also for the tests after these). */
    @Before
    @After
    public void freshBilling() throws Exception {
        FakeBillingClient.field(IAPManager.class, "isConnection").set(null, false);
        FakeBillingClient.field(IAPManager.class, "skuDetailsList").set(null, null);
    }

    @Test
    public void paidPurchaseIsCheckedAtServerThenConsumedOrAcknowledgedAndGiven() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below through
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posted = new String(exchange.getRequestBody().readAllBytes());
            // The length passed is reply.length(), which matches the bytes written only while the
            // reply stays ASCII.
            exchange.sendResponseHeaders(200, reply.length());
            exchange.getResponseBody().write(reply.getBytes());
            exchange.close();
        });
        server.start();
        // The configured URL is saved here and restored in finally, so later tests are not pointed
        // at a stopped server.
        String url = Params.order_check_url;
        Params.order_check_url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pay/google";
        try {
            start("");
            IAPManager iapManager = activity.iapManager;
            FakeBillingClient fake = new FakeBillingClient(iapManager);
            iapManager.StartConnection();
            JSONArray prices = new JSONArray(sent().stream().filter(message -> message.startsWith("SetPrice ")).findFirst().get().substring(9));
            assertEquals(14, prices.length());
            // Each price entry is the product's original JSON as a string, with 001001 first.
            assertEquals(FakeBillingClient.sku("001001").getOriginalJson(), prices.getString(0));

            reply = "{\"code\":200,\"message\":\"ok\"}";
            iapManager.PaymentById("recharge_60");
            assertTrue(waitFor("ReportPurchased {\"order\":\"GPA.1\",\"sku\":\"recharge_60\",\"price\":0.99,\"currency\":\"USD\"}"));
            assertTrue(posted.contains("\"orderId\":\"GPA.1\",\"productId\":\"recharge_60\",\"purchaseToken\":\"tok_recharge_60\""));
            assertTrue(sent().contains("GiveProduct "));
            assertTrue(sent().contains("ADAnalytics {\"key1\":\"Purchase_Success\",\"key2\":\"recharge_60_0.99_GPA.1\"}"));
            iapManager.PaymentById("speed_x2");
            assertTrue(waitFor("ReportPurchased {\"order\":\"GPA.1\",\"sku\":\"speed_x2\",\"price\":0.99,\"currency\":\"USD\"}"));

            reply = "{\"code\":500,\"message\":\"refused\"}";
            iapManager.PaymentById("recharge_60");
            assertTrue(waitFor("PayCannel "));
            // The count is still two, because the refused third purchase gave nothing.
            assertEquals(2, frequency(sent(), "GiveProduct "));
            // Only one consume for two recharge_60 purchases shows that the refused purchase was
            // neither consumed nor acknowledged.
            assertEquals(Arrays.asList("connect", "consume tok_recharge_60", "acknowledge tok_speed_x2"), fake.calls);
        } finally {
            Params.order_check_url = url;
            server.stop(0);
        }
    }

    @Test
    public void noConnectionUnknownIdOrCancelGivePayCannelAndOnlyOwnedType2IsGiven() throws Exception {
        start("");
        IAPManager iapManager = activity.iapManager;
        iapManager.PaymentById("recharge_60");
        assertEquals(1, frequency(sent(), "PayCannel "));
        FakeBillingClient fake = new FakeBillingClient(iapManager);
        iapManager.StartConnection();
        iapManager.PaymentById("no_such_item");
        fake.payCode = 1; // USER_CANCELED
        iapManager.PaymentById("recharge_60");
        // Three PayCannel messages come from the missing connection, the unknown id and the
        // cancel.
        assertEquals(3, frequency(sent(), "PayCannel "));
        fake.payCode = 7; // ITEM_ALREADY_OWNED
        iapManager.PaymentById("recharge_60");
        // recharge_60 is type 1, so ITEM_ALREADY_OWNED gives nothing for it, while speed_x2, which
        // is type 2, is given.
        assertFalse(sent().contains("GiveProduct "));
        iapManager.PaymentById("speed_x2");
        assertEquals(1, frequency(sent(), "GiveProduct "));
        assertEquals(Arrays.asList("connect"), fake.calls);
        assertEquals(1, iapManager.GetProductType("recharge_60"));
        assertEquals(2, iapManager.GetProductType("speed_x2"));
        assertEquals(2, iapManager.GetProductType("001001"));
    }

    @Test
    public void serviceTimeoutReconnectsAfterTenSeconds() throws Exception {
        start("");
        FakeBillingClient fake = new FakeBillingClient(activity.iapManager);
        fake.connectCode = -3; // SERVICE_TIMEOUT
        activity.iapManager.StartConnection();
        fake.connectCode = 0;
        // After 9 s only the first connect has happened. The tenth second brings the retry, which
        // now succeeds and sends the prices.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(1, fake.calls.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, fake.calls.size());
        assertTrue(sent().stream().anyMatch(message -> message.startsWith("SetPrice [")));
    }
}
