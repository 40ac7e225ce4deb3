/*
 * Connects a Unity game to the Play Billing client and passes results back to Unity's "SDK" object
 * through UnitySendMessage. BillingInit builds the client and posts a connection attempt. Once
 * setup reports OK, a fixed list of in-app product prices is queried and sent to Unity as a JSON
 * array. pay looks up one product and launches the purchase flow, and the results arrive in
 * purchasesUpdatedListener, which consumes each bought item, acknowledges it and tells Unity to
 * grant it. pay and price queries made while disconnected post a reconnect and report failure to
 * Unity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GoogleBilling
{
    private static String TAG = "GoogleBilling";
    /**
     * Static, so every instance shares the activity given to the most recent constructor call; the
     * billing flow is launched against it.
     */
    private static Activity activity;
    /**
     * Static and null until BillingInit runs, so BillingInit must be called before any other
     * method that touches the client.
     */
    private static BillingClient billingClient;
    /**
     * Set true only by a successful setup and cleared by a service disconnect; pay, getPriceInfo
     * and executeServiceRequest all check it before using the client.
     */
    private boolean connectionStatus;
    private Runnable getPrice;
    private int responseCode;
    /**
     * Assigned in InitThread, which BillingInit calls before it first posts this runnable.
     */
    private Runnable startConnetion;

    /**
     * Passed as the state to consumePuchase to mean "grant the product after consuming"; every
     * call in this class passes 0.
     */
    private final int consumeImmediately = 0;
    /**
     * Reused for each price query and cleared before each new array is built.
     */
    private StringBuffer stringBuffer = new StringBuffer();
    /**
     * Static holder for the flow parameters that pay builds and its runnable then reads to launch
     * the purchase.
     */
    private static BillingFlowParams purchaseParam;

    public GoogleBilling(Activity act)
    {
        activity = act;
    }

    /**
     * Only an OK result with a non-null list leads to consumption; USER_CANCELED sends PayCannel
     * to Unity, and any other code is ignored.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (purchases != null) {
                    for (Purchase purchase :  purchases) {
                        Log.i(TAG,"购买成功，开始消费");
                        handlePurchase(purchase);
                    }
                }
            }
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.i(TAG,"取消支付");
                UnityPlayer.UnitySendMessage("SDK", "PayCannel", "");
            }
        }
    };

    /**
     * Treats every purchase as consumable and uses state 0, so a successful consume also tells
     * Unity to grant the product.
     */
    private void handlePurchase(Purchase purchase) {
        consumePuchase(purchase, 0);
    }

    /**
     * Runs only after a successful consume; the outcome is only logged and nothing is reported to
     * Unity.
     */
    private void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "Acknowledge purchase success");
                } else {
                    Log.i(TAG, "Acknowledge purchase failed"
                            + ",code=" + billingResult.getResponseCode()
                            + ",\nerrorMsg=" + billingResult.getDebugMessage());
                }
            }
        };
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

    /**
     * Purchases that are not PURCHASED, such as pending ones, return without being consumed, so
     * their product is not granted here. On OK the purchase is acknowledged and, for state 0,
     * GiveProduct is sent; otherwise a retry is scheduled.
     */
    private void consumePuchase(final Purchase purchase,final int state) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.i(TAG, "purchase not completed, state=" + purchase.getPurchaseState());
            return;
        }
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                Log.i(TAG, "onConsumeResponse, code=" + billingResult);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "onConsumeResponse,code=BillingResponseCode.OK");
                    acknowledgePurchase(purchase);
                    if (state == consumeImmediately) {
                        //开始给与商品
                        UnityPlayer.UnitySendMessage("SDK", "GiveProduct", "");
                    }
                } else {
                    Log.i(TAG, "onConsumeResponse=getDebugMessage==" + billingResult);
                    // The Handler uses the looper of the thread running this callback; after 5000
                    // ms the purchase history is read again and each record goes back through
                    // consumption.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            queryAndConsumePurchase();
                        }
                    }, 5000);
                }
            }
        });
    }

    /**
     * Rebuilds Purchase objects from each history record's original JSON and signature. A record
     * whose JSON fails to parse is skipped, and the loop continues with the next one.
     */
    private void queryAndConsumePurchase(){
        billingClient.queryPurchaseHistoryAsync("inapp", new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && purchaseHistoryRecordList != null) {
                    for (PurchaseHistoryRecord record: purchaseHistoryRecordList){
                        try {
                            Purchase purchase = new Purchase(record.getOriginalJson(), record.getSignature());
                            handlePurchase(purchase);
                            // Each rebuilt purchase goes to both handlePurchase and
                            // consumePuchase, both with state 0.
                            consumePuchase(purchase,0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * When issycn is true the runnable runs inline on the caller's thread; otherwise it runs on a
     * new Thread. While disconnected the runnable is dropped and only a reconnect is posted.
     */
    private void executeServiceRequest(Runnable runnable,Boolean issycn) {
        if (connectionStatus) {
            if (issycn) {
                runnable.run();
            } else {
                new Thread(runnable).start();
            }

        } else {
            //如果没有连接，这开启连接
            new Handler().post(startConnetion);
        }
    }

    private void getPriceInfo() {
        if (connectionStatus){
            List<String> skuList = new ArrayList<>();

            // These product ids are sent to the store as they are; only ids the store recognises
            // come back with details.
            skuList.add("001001");
            skuList.add("dailydeal_001");
            skuList.add("skill_hunter_001");
            skuList.add("skill_player_001");
            skuList.add("skin_hunter_001");
            skuList.add("skin_palyer_001");
            skuList.add("gift_pack");
            skuList.add("one_click_shooter_upgrade");

            skuList.add("recharge_60");
            skuList.add("recharge_120");
            skuList.add("recharge_240");
            skuList.add("recharge_900");
            skuList.add("recharge_1500");
            skuList.add("speed_x2");

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                    //此处返回所有商品的数据
                    Log.i(TAG,"---------list="+list);
                    // A non-OK response sends nothing to Unity, so the game receives neither
                    // SetPrice nor getPriceFailed.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        // With no details returned, Unity receives SetPrice with an empty string
                        // instead of an empty array.
                        if (list.size() > 0) {
                            // Start a fresh JSON array on every query
                            stringBuffer.setLength(0);
                            stringBuffer.append("[");
                            for (int i = 0; i < list.size(); i++) {
                                SkuDetails skuDetails = list.get(i);
                                stringBuffer.append("{");
                                stringBuffer.append("\"productId\": ");
                                stringBuffer.append("\""+skuDetails.getSku()+"\",");
                                stringBuffer.append("\"price\": ");
                                stringBuffer.append("\"" + skuDetails.getPrice() + "\",");
                                stringBuffer.append("\"price_currency_code\": ");
                                stringBuffer.append("\"" + skuDetails.getPriceCurrencyCode() + "\"");
                                stringBuffer.append("}");
                                // Adds commas only between objects; with two details a comma
                                // follows index 0 (1 != 2) but not index 1, giving [{...},{...}].
                                if (i+1 != list.size()) {
                                    stringBuffer.append(",");
                                }
                            }

                            stringBuffer.append("]");
                            UnityPlayer.UnitySendMessage("SDK","SetPrice",stringBuffer.toString());
                        } else {
                            UnityPlayer.UnitySendMessage("SDK","SetPrice","");
                        }
                    }
                }
            });
        } else {
            // Posts a reconnect and tells Unity the price query failed; prices are fetched again
            // automatically once the connection succeeds.
            new Handler().post(startConnetion);
            UnityPlayer.UnitySendMessage("SDK", "getPriceFailed", "与Google连接中断");
        }
    }

    /**
     * 初始化
     */
    public void BillingInit() {
        // With pending purchases enabled, a pending purchase reaches the listener but is skipped
        // by consumePuchase until its state is PURCHASED.
        billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        Log.i(TAG,"billingClient="+billingClient);
        // Must run before the post below, because it creates the startConnetion runnable.
        InitThread();
        //开始连接
        new Handler().post(startConnetion);
    }

    /**
     * 线程初始化
     */
    public void InitThread() {
        // Wraps startConnection so it can be posted to a Handler from the methods that detect a
        // lost connection.
        startConnetion = new Runnable() {
            @Override
            public void run() {
                startConnection();
            }
        };
        getPrice = new Runnable() {
            @Override
            public void run() {
                getPriceInfo();
            }
        };
    }

    /**
     * Queries details for the single given id. For each returned detail the flow parameters are
     * stored and the purchase flow is launched inline through executeServiceRequest.
     */
    public void pay(String productID){
        if (connectionStatus) {
            //Identify which product to buy based on skuID
            List<String> skuList = new ArrayList<>();
            skuList.add(productID);

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                    // An unknown id or a failed query returns without any message to Unity, so the
                    // game gets no purchase or cancel callback.
                    if (billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK && skuDetailsList.size() > 0) {
                        for (SkuDetails skuDetails: skuDetailsList) {
                            //获取商品详情数据，准备购买
                            BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build();
                            // Stored in the static field because the runnable below reads
                            // purchaseParam rather than a local variable.
                            purchaseParam = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build();

                            Runnable requestPurchase = new Runnable() {
                                @Override
                                public void run() {
                                    BillingResult billingResult = billingClient.launchBillingFlow(activity, purchaseParam);
                                    // Holds only whether the flow launched; the purchase outcome
                                    // arrives later in purchasesUpdatedListener.
                                    responseCode = billingResult.getResponseCode();
                                }
                            };
                            executeServiceRequest(requestPurchase,true);
                        }
                    }
                }
            });
        } else {
            //开始重连
            new Handler().post(startConnetion);
            // Unity is told the purchase could not start; the player has to call pay again after
            // the reconnect succeeds.
            UnityPlayer.UnitySendMessage("SDK","NetIsError","与Google连接中断");
        }
    }

    /**
     * google支付连接
     */
    public void startConnection() {
        Log.i(TAG,"----------开始连接");
        // A disconnect only clears the flag and does not reconnect here; the next pay or price
        // call posts the reconnect.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG,"连接中断");
                connectionStatus = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A non-OK setup leaves connectionStatus unchanged and sends nothing to Unity.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG,"连接成功");
                    connectionStatus = true;
                    // Runs after every successful connect, including reconnects, so Unity receives
                    // SetPrice each time the connection comes back.
                    getPriceInfo();
                }
            }
        });
    }
}
