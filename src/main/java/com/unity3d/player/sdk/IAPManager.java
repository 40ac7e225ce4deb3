/*
 * Runs in-app purchases through the Play Billing client and reports each outcome to Unity's "SDK"
 * object. InitSDK builds the client, collects product ids from a built-in entry plus the products
 * XML resource, and connects. Every billing callback goes to BillingStatusHandle, whose Type
 * argument names the reporting step: 1 purchase update, 2 setup, 3 product details, 4 acknowledge
 * or consume. A successful setup marks the connection and queries product details, which are
 * cached and sent as SetPrice. PaymentById starts a purchase from that cache; each finished
 * purchase is checked over HTTP at Params.order_check_url, then acknowledged or consumed, and
 * finally granted through GiveProduct.
 */
package com.unity3d.player.sdk;

import static com.unity3d.player.UnityPlayer.UnitySendMessage;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
import com.unity3d.player.Ad.AdManager;
import com.unity3d.player.MainActivity;
import com.unity3d.player.Params;
import com.unity3d.player.R;
import com.unity3d.player.SDKManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class IAPManager {

    private static final String TAG = "IAPManager";

    private final Activity activity;
    private BillingClient billingClient;

    /**
     * True only between an OK setup result and the next disconnect; PaymentById refuses to start
     * while it is false.
     */
    private static boolean isConnection;

    /**
     * Product details from the last successful query; null until then, so GetSkuDetailsById finds
     * nothing before it arrives.
     */
    private static List<SkuDetails> skuDetailsList;
    private static List<String> skusList;
    /**
     * Maps each product id to a JSON string with its "type" and "price", built by GetSkusList and
     * read by GetProductType. These statics are shared by every instance.
     */
    private static Map<String, String> productXmlInfo;

    /**
     * Id of the last product passed to PaymentById, used to decide what to do when Billing reports
     * the item as already owned.
     */
    private String tempProductId = "";
    /**
     * Stays false unless getIsFirstOrder sets it; no shown code sets it back to false.
     */
    private Boolean isFirstPay = false;

    public IAPManager(Activity activity) {
        this.activity = activity;

        InitSDK();
    }

    /*初始化连接
     * */
    public void InitSDK() {
        //1.Connect
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        //2.SkusList
        skusList = this.GetSkusList();

        //3.StartConnect
        this.StartConnection();
    }

    /*开启连接
     * */
    public void StartConnection() {
        // Setup results of every kind go to BillingStatusHandle with Type 2; only an OK result
        // sets isConnection and starts the product query.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.i(TAG, "连接成功");
                BillingStatusHandle(billingResult.getResponseCode(), 2, null);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect, a new connection attempt is scheduled 30000 ms later, and
                // this repeats on each disconnect.
                isConnection = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StartConnection();//Reconnect
                    }
                }, 30000);
            }
        });
    }

    /*回调监听
     * */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
            // Purchase updates use Type 1; with OK, each purchase in the list goes on to
            // HandlePurchase.
            BillingStatusHandle(billingResult.getResponseCode(), 1, list);//Buy
        }
    };

    /*验证订单
     * */
    public void vaildOrderId(final Purchase purchase, final String orderId, final String productId, final String purchaseToken) {
        // Sends one validation request per purchased SKU and acts only when the server answers
        // with code 200.
        OkHttpClient okHttpClient = new OkHttpClient();

        JSONObject json = new JSONObject();
        try {
            json.put("orderId", orderId);
            json.put("productId", productId);
            json.put("purchaseToken", purchaseToken);
            // A JSONException while building the body is only logged, and the request is still
            // sent with whatever fields were added.
            json.put("packageName", "com.example.FarmerVsZombies2");
        } catch (JSONException e) {
            Log.i(TAG, "vaildOrderId: json转换err,msg=" + e.getMessage());
        }

        String url = Params.order_check_url;
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
        Request request = new Request.Builder().url(url).post(requestBody).build();
        // enqueue runs the callbacks on an OkHttp background thread, so the Unity messages below
        // come from that thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "onFailure: 调用错误，交易失败,msg=" + e.getMessage());
                UnitySendMessage("SDK", "PayCannel", "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // The reply must carry an int "code" and a string "message"; a missing key
                    // throws JSONException and is reported as PayCannel.
                    int code = (int) json.get("code");
                    String message = (String) json.get("message");
                    if (code == 200) {
                        int type = GetProductType(productId);
                        // For example, a product with type "2" such as "001001" is acknowledged,
                        // while any other type is consumed.
                        if (type == 2) {
                            acknowledgePurchase(purchase);
                        } else {
                            consumePuchase(purchase);
                        }
                    } else {
                        Log.i(TAG, "onResponse: 返回代码不为200,交易失败,code=" + code + ",message=" + message);
                        // A rejected order is neither acknowledged nor consumed here; Unity only
                        // receives PayCannel.
                        UnitySendMessage("SDK", "PayCannel", "");
                    }
                } catch (JSONException e) {
                    Log.i(TAG, "onResponse: 发生错误，交易失败,msg=" + e.getMessage());
                    UnitySendMessage("SDK", "PayCannel", "");
                }
            }
        });
    }

    /*商品处理
     * */
    public void HandlePurchase(@NonNull Purchase purchase) {
        // Pending or unspecified purchases only show a toast and are not validated here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING || purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            Toast.makeText(activity, "please don't exit game or execute other purchase operate", Toast.LENGTH_LONG).show();
            Log.i(TAG, "等待中...");
            return;
        }

        // One request per SKU, all with the same order id and purchase token.
        for (String sku : purchase.getSkus()) {
            String OrderId = purchase.getOrderId();
            String Token = purchase.getPurchaseToken();
            vaildOrderId(purchase, OrderId, sku, Token);
        }
    }

    /*获取商品类型Key
     * */
    public int GetProductType(String productId) {
        // Returns 2 when the stored type is "2", 1 for any other non-empty type, and 0 for an
        // empty type or a JSON error.
        String info = productXmlInfo.get(productId);
        String type = "";
        try {
            JSONObject js = new JSONObject(info);
            type = (String) js.get("type");

            if (type.equals("") || type == null) {
                return 0;
            } else if (type.equals("2")) {
                return 2;
            } else {
                return 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /*非消耗型 确认订单
     * */
    public void acknowledgePurchase(final Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener =
                new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        Log.i(TAG, "商品消耗成功");
                        // Type 4 routes a successful acknowledge to SendPurchaseLog.
                        BillingStatusHandle(billingResult.getResponseCode(), 4, purchase);
                    }
                };

        // Used for products whose type is 2, which are acknowledged instead of consumed.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

    /*消耗掉这个订单
     * */
    private void consumePuchase(Purchase purchase) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                // Consumption results also use Type 4, so consumable and acknowledged products end
                // in the same granting path.
                BillingStatusHandle(billingResult.getResponseCode(), 4, purchase);
            }
        });

    }

    /*获取商品Json列表，仅在初始化时获取
     * */
    public void QueryProductsInfo() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Only INAPP details are requested, for every id gathered by GetSkusList.
        params.setSkusList(skusList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list) {
                BillingStatusHandle(billingResult.getResponseCode(), 3, list);//SkuDetails
            }
        });

    }

    /*获取商品ID列表。
     * */
    public List<String> GetSkusList() {
        // Rebuilds the map each time this is called, so it reflects only the built-in entry plus
        // the current XML resource.
        productXmlInfo = new HashMap<String, String>();
        List<String> l = new ArrayList<String>();

        JSONObject json = new JSONObject();
        try {
            json.put("type", "2");
            json.put("price", "9.99");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The built-in product "001001" is always first, with type "2" and price "9.99".
        l.add("001001");
        productXmlInfo.put("001001", json.toString());

        //Read
        XmlResourceParser xmlResourceParser = activity.getResources().getXml(R.xml.products);

        try {
            int xmlEventType;
            // Walks every parser event and handles only "product" elements that have both
            // productId and productType; everything else is skipped by next().
            while ((xmlEventType = xmlResourceParser.getEventType()) != XmlPullParser.END_DOCUMENT) {
                json = new JSONObject();
                if (xmlResourceParser.getName() != null && !xmlResourceParser.getName().equals("")
                        && xmlResourceParser.getName().equals("product")
                        && xmlResourceParser.getAttributeValue(null, "productId") != null
                        && xmlResourceParser.getAttributeValue(null, "productType") != null) {
                    l.add(xmlResourceParser.getAttributeValue(null, "productId"));

                    json.put("type", xmlResourceParser.getAttributeValue(null, "productType"));
                    json.put("price", xmlResourceParser.getAttributeValue(null, "price"));
                    // If a productId appears twice, the list holds it twice while the map keeps
                    // the later entry's type and price.
                    productXmlInfo.put(xmlResourceParser.getAttributeValue(null, "productId"), json.toString());
                }
                xmlResourceParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "GetSkusList: 解析xml文件时发生错误,err=");
        }

        return l;
    }

    /* 传回商品列表Json
     * */
    public void ProductsInfoSend(List<SkuDetails> list) {
        // A null or empty list sends an empty SetPrice and leaves any earlier cached details in
        // place.
        if (list != null && list.size() > 0) {
            skuDetailsList = list;//保存商品包含详细信息
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                // Each entry is the raw JSON text of one product's details, so Unity receives a
                // JSON array of strings.
                jsonArray.put(list.get(i).getOriginalJson());
            }
            UnitySendMessage("SDK", "SetPrice", jsonArray.toString());
        } else {
            UnitySendMessage("SDK", "SetPrice", "");
        }
    }

    /*购买商品
     * */
    public void PaymentById(String productId) {
        if (!isConnection) {
            Log.i(TAG, "PaymentById: 连接断开");
            UnitySendMessage("SDK", "PayCannel", "");
            return;
        }

        Log.i(TAG, "PaymentById: " + productId);
        tempProductId = productId;

        // Details exist only after the query started by a successful connection has returned, so
        // an early call ends in PayCannel.
        SkuDetails skuDetails = GetSkuDetailsById(productId);
        if (skuDetails == null) {
            Log.i(TAG, "PaymentById: skuDetails==null");
            UnitySendMessage("SDK", "PayCannel", "");
            return;
        }

        //发起购买
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        // The outcome of the flow arrives later in purchasesUpdatedListener, not as a return
        // value.
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }


    /*获取商品详细信息
     * */
    public SkuDetails GetSkuDetailsById(String productId) {
        if (skuDetailsList == null) {
            return null;
        }
        for (int i = 0; i < skuDetailsList.size(); i++) {
            if (skuDetailsList.get(i).getSku().equals(productId)) {
                return skuDetailsList.get(i);
            }
        }

        return null;
    }

    /*连接状态处理
     * */
    public void BillingStatusHandle(int StatusCode, int Type, Object data) {
        // Response codes not listed here are ignored, so such a failure sends nothing to Unity.
        switch (StatusCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                //请求超时，服务没开启啥的
                Toast.makeText(activity, "Google play Service is Time Out", Toast.LENGTH_SHORT).show();

                // On a timeout, a new connection attempt is scheduled 10000 ms later, whichever
                // step reported it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StartConnection();//Reconnect
                    }
                }, 10000);
                break;

            case BillingClient.BillingResponseCode.OK:
                if (Type == 1) {
                    for (Purchase purchase : (List<Purchase>) data) {
                        HandlePurchase(purchase);
                    }
                } else if (Type == 2) {
                    isConnection = true;
                    QueryProductsInfo();
                } else if (Type == 3) {
                    ProductsInfoSend((List<SkuDetails>) data);
                } else if (Type == 4) {
                    Log.i(TAG, "BillingStatusHandle: 购买成功，准备发放商品");
                    SendPurchaseLog((Purchase) data);
                }
                break;
            // For other Types, execution falls through into the next case, whose Type 1 check also
            // fails, so nothing more happens.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                if (Type == 1) {
                    UnitySendMessage("SDK", "PayCannel", "");
                    break;
                }
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // An owned item counts as granted only when the last requested product has type 2;
                // for any other type nothing is sent.
                if (Type == 1) {
                    int type = GetProductType(tempProductId);
                    if (type == 2) {
                        Log.i(TAG, "BillingStatusHandle: 已拥有，直接发送");
                        UnitySendMessage("SDK", "GiveProduct", "");
                    }
                }
                break;
        }
    }

    /*记录订单数据
     * */
    public void SendPurchaseLog(Purchase purchase) {
        for (String sku : purchase.getSkus()) {
            // If the SKU has no cached details, the exception this causes is caught below and
            // GiveProduct is not sent for that SKU.
            SkuDetails skuDetails = GetSkuDetailsById(sku);

            try {
                JSONObject jsonObject = new JSONObject(skuDetails.getOriginalJson());
                String currency = (String) jsonObject.get("price_currency_code");
                // Price is converted from micros, for example 9990000 / 1000000.00 gives 9.99.
                Double price = ((Number) jsonObject.get("price_amount_micros")).longValue() / 1000000.00;

                // Sent once per SKU in the purchase, before the analytics calls, so it goes out
                // even if a later step throws.
                UnitySendMessage("SDK", "GiveProduct", "");

                AdManager.SendLogEvent("Purchase_Success", sku + "_" + price + "_" + purchase.getOrderId());
                MainActivity.LogRevenueAndroid(currency, sku, "inApp", price, purchase.getOrderId());

                JSONObject json = new JSONObject();
                json.put("order", purchase.getOrderId());
                json.put("sku", sku);
                json.put("price", price);
                json.put("currency", currency);

                // Reports order id, SKU, decimal price and currency code to Unity as JSON.
                SDKManager.callUnity("ReportPurchased", json.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*记录行为数据
     * */
    public void logIap(String orderId, String productId, double price, String platform) {
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", orderId);
            json.put("type", productId);
            json.put("amount", price);
            json.put("proType", platform);
            // Uses whatever value getIsFirstOrder last set, written as the text "true" or "false".
            json.put("isFirst", isFirstPay.toString());
        } catch (JSONException e) {
            Log.i(TAG, "logIap: err,msg=" + e.getMessage());
        }

    }

    /*获取当前用户是否为首次购买
     * */
    public void getIsFirstOrder() {
        billingClient.queryPurchaseHistoryAsync("inapp", new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> list) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // First order means an empty purchase history; a null list leaves the flag
                    // unchanged.
                    if (list != null && list.size() == 0) {
                        isFirstPay = true;
                    }
                } else {
                    // A failed history query also counts the user as a first-time buyer.
                    isFirstPay = true;
                }
            }
        });
    }
}
