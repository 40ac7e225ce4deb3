/*
 * Drives GoogleBilling against a fake billing client, checking the messages sent to the game. Init
 * must publish 14 prices, a paid item must be consumed and given, and a cancel must answer
 * PayCannel. Paying with no client connected must report NetIsError without giving anything.
 */
package com.unity3d.player;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class GoogleBillingTest extends GameStart {
    @Test
    public void initSendsPricesAndPayConsumesAndGives() throws Exception {
        start("");
        GoogleBilling billing = new GoogleBilling(activity);
        billing.BillingInit();
        // The fake is attached after BillingInit but before idle() runs the queued work. The
        // second test leaves it out, and so it never connects.
        FakeBillingClient fake = new FakeBillingClient(billing);
        idle();
        // substring(9) strips the 9-character prefix "SetPrice ", which leaves only the JSON array
        // of prices.
        JSONArray prices = new JSONArray(sent().stream().filter(message -> message.startsWith("SetPrice ")).findFirst().get().substring(9));
        assertEquals(14, prices.length());
        JSONObject last = prices.getJSONObject(13);
        assertEquals("speed_x2 $0.99 USD", last.getString("productId") + " " + last.getString("price") + " " + last.getString("price_currency_code"));
        billing.pay("recharge_60");
        assertTrue(fake.calls.contains("consume tok_recharge_60"));
        assertTrue(sent().contains("GiveProduct "));
        fake.payCode = 1; // USER_CANCELED
        billing.pay("recharge_60");
        assertTrue(sent().contains("PayCannel "));
    }

    @Test
    public void payWithoutConnectionGivesNetIsError() throws Exception {
        start("");
        GoogleBilling billing = new GoogleBilling(activity);
        billing.BillingInit();
        idle();
        billing.pay("recharge_60");
        assertTrue(sent().contains("NetIsError 与Google连接中断"));
        assertFalse(sent().contains("GiveProduct "));
    }
}
