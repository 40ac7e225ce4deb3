package com.unity3d.player;

import android.app.Activity;

import com.android.billingclient.api.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/** Play billing for tests: put into an owner's billingClient, it answers connectCode / payCode and OK otherwise. */
public class FakeBillingClient extends BillingClient {
    public final List<String> calls = new ArrayList<>();
    public int connectCode, payCode;
    private final PurchasesUpdatedListener listener;

    public FakeBillingClient(Object owner) throws Exception {
        listener = (PurchasesUpdatedListener) field(owner.getClass(), "purchasesUpdatedListener").get(owner);
        field(owner.getClass(), "billingClient").set(owner, this);
    }

    public static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public static SkuDetails sku(String id) throws JSONException {
        return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"price\":\"$0.99\","
                + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}");
    }

    @Override public void startConnection(BillingClientStateListener l) {
        calls.add("connect");
        l.onBillingSetupFinished(result(connectCode));
    }

    @Override public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) {
        List<SkuDetails> list = new ArrayList<>();
        try {
            for (String id : p.getSkusList()) list.add(sku(id));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        l.onSkuDetailsResponse(result(0), list);
    }

    @Override public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) {
        String id = p.zzj().get(0).getSku();
        List<Purchase> bought = new ArrayList<>();
        try {
            bought.add(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + id
                    + "\",\"purchaseToken\":\"tok_" + id + "\",\"purchaseState\":1}", "sig"));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        listener.onPurchasesUpdated(result(payCode), payCode == 0 ? bought : null);
        return result(payCode);
    }

    @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) {
        calls.add("consume " + p.getPurchaseToken());
        l.onConsumeResponse(result(0), p.getPurchaseToken());
    }

    @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) {
        calls.add("acknowledge " + p.getPurchaseToken());
        l.onAcknowledgePurchaseResponse(result(0));
    }

    @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
    @Override public BillingResult isFeatureSupported(String f) { return result(0); }
    @Override public Purchase.PurchasesResult queryPurchases(String t) { return null; }
    @Override public void endConnection() {}
    @Override public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) {}
    @Override public void queryPurchaseHistoryAsync(String t, PurchaseHistoryResponseListener l) {}
    @Override public void queryPurchasesAsync(String t, PurchasesResponseListener l) {}
    @Override public boolean isReady() { return true; }
}
