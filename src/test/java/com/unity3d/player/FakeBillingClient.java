/*
 * Replaces an owner's Play BillingClient with one that answers at once on the calling thread. The
 * constructor takes the owner's purchasesUpdatedListener and puts itself into the owner's
 * billingClient field, both by reflection, so the owner must declare both fields by those names.
 * Connection and purchase results use connectCode and payCode, which are 0 (OK) by default.
 * Details, consume and acknowledge always answer 0. calls records connects, consumes and
 * acknowledges in order so a test can check them.
 */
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
    public int connectCode;
    public int payCode;
    private final PurchasesUpdatedListener listener;

    public FakeBillingClient(Object owner) throws Exception {
        // Purchases from launchBillingFlow are handed to this listener, read from the owner before
        // the swap.
        listener = (PurchasesUpdatedListener) field(owner.getClass(), "purchasesUpdatedListener").get(owner);
        field(owner.getClass(), "billingClient").set(owner, this);
    }

    /**
     * Looks the field up on the given class only, not its superclasses, and opens it for private
     * access.
     */
    public static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Every detail has the same price: $0.99, 990000 micros, USD.
     */
    public static SkuDetails sku(String productId) throws JSONException {
        return new SkuDetails("{\"productId\":\"" + productId + "\",\"type\":\"inapp\",\"price\":\"$0.99\","
                + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}");
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        calls.add("connect");
        // The setup result arrives before startConnection returns.
        stateListener.onBillingSetupFinished(result(connectCode));
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> list = new ArrayList<>();
        try {
            for (String productId : params.getSkusList()) {
                list.add(sku(productId));
            }
        } catch (JSONException exception) {
            throw new AssertionError(exception);
        }
        // Gives one detail per requested id, in request order, with response 0.
        detailsListener.onSkuDetailsResponse(result(0), list);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Only the first product in the flow params is bought.
        String productId = params.zzj().get(0).getSku();
        List<Purchase> bought = new ArrayList<>();
        try {
            // The token is tok_ plus the product id, so the consume and acknowledge entries in
            // calls show which product they were for.
            bought.add(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + productId
                    + "\",\"purchaseToken\":\"tok_" + productId + "\",\"purchaseState\":1}", "sig"));
        } catch (JSONException exception) {
            throw new AssertionError(exception);
        }
        // The owner's listener runs before launchBillingFlow returns; a payCode other than 0 sends
        // a null list.
        listener.onPurchasesUpdated(result(payCode), payCode == 0 ? bought : null);
        return result(payCode);
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        // Recorded by token, then answered at once with 0.
        calls.add("consume " + params.getPurchaseToken());
        consumeListener.onConsumeResponse(result(0), params.getPurchaseToken());
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener acknowledgeListener) {
        calls.add("acknowledge " + params.getPurchaseToken());
        acknowledgeListener.onAcknowledgePurchaseResponse(result(0));
    }

    @Override
    public int getConnectionState() {
        return ConnectionState.CONNECTED;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        return result(0);
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // No purchases are reported through this call, which gives null rather than an empty
        // result.
        return null;
    }

    @Override
    public void endConnection() {
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener changeListener) {
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener purchasesListener) {
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
