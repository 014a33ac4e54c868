// Stand-in for the Play Billing client and the store behind it, which no registry here serves:
// one in-memory store shared by all clients, a catalog of SkuDetails and the purchases owned.
// Every purchase flow answers unpaid unless a test's own call to answerNextFlow says otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
    }

    private static final int UNPAID = -1;

    private static final Map<String, SkuDetails> s_catalog = new LinkedHashMap<>();
    private static final Map<String, Purchase> s_owned = new LinkedHashMap<>(); // by token
    private static int s_nextFlow = UNPAID;

    /** Empties the store and puts these details in its catalog, as a store's console would. */
    public static void setCatalog(SkuDetails... details) {
        s_catalog.clear();
        s_owned.clear();
        s_nextFlow = UNPAID;
        for (SkuDetails v : details)
            s_catalog.put(v.getSku(), v);
    }

    /**
     * Makes the next flow paid with a purchase in this Purchase.PurchaseState (PURCHASED or
     * PENDING), or, with any other value, end with no update at all.
     */
    public static void answerNextFlow(int purchaseState) {
        s_nextFlow = purchaseState;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener m_listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            m_listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(m_listener);
        }
    }

    private final PurchasesUpdatedListener m_listener;
    private boolean m_ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        m_listener = listener;
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    // The real client calls back later, on the UI thread.
    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public boolean isReady() {
        return m_ready;
    }

    /**
     * Setup always succeeds in this stub, while the library can report an error code or a later
     * disconnect.
     */
    public void startConnection(BillingClientStateListener listener) {
        post(() -> {
            m_ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        m_ready = false;
    }

    /**
     * Always OK in this stub, while the library answers from the device's Play Store.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK);
    }

    /**
     * Answers whether or not startConnection has finished, while the library reports
     * SERVICE_DISCONNECTED when it is not connected.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.m_skus) {
            SkuDetails v = s_catalog.get(sku);
            if (v != null && v.getType().equals(params.m_type))
                details.add(v);
        }
        post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase v : s_owned.values()) {
            if (skuType.equals(s_catalog.get(v.getSku()).getType()))
                purchases.add(v);
        }
        return new Purchase.PurchasesResult(BillingResponseCode.OK, purchases);
    }

    /**
     * No purchase screen appears in this stub, and the result is OK even when the client is not
     * connected; the outcome comes only from answerNextFlow.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int answer = s_nextFlow;
        s_nextFlow = UNPAID;
        if (answer == UNPAID) {
            post(() -> m_listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        } else if (answer == Purchase.PurchaseState.PURCHASED || answer == Purchase.PurchaseState.PENDING) {
            Purchase purchase;
            try {
                purchase = own(new JSONObject()
                        .put("productId", params.m_skuDetails.getSku())
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("purchaseState", answer)
                        .put("acknowledged", false)
                        .put("obfuscatedAccountId", params.m_accountId));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            if (params.m_oldToken != null)
                s_owned.remove(params.m_oldToken);
            post(() -> m_listener.onPurchasesUpdated(result(BillingResponseCode.OK),
                    Collections.singletonList(purchase)));
        }
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = s_owned.get(params.m_purchaseToken);
        int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        if (purchase != null) {
            try {
                own(new JSONObject(purchase.getOriginalJson()).put("acknowledged", true));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            responseCode = BillingResponseCode.OK;
        }
        BillingResult billingResult = result(responseCode);
        post(() -> listener.onAcknowledgePurchaseResponse(billingResult));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.m_purchaseToken;
        BillingResult billingResult = result(s_owned.remove(token) != null
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        post(() -> listener.onConsumeResponse(billingResult, token));
    }

    // The store keeps the purchase by its token; unsigned, it passes the receipt's hash as signature.
    private static Purchase own(JSONObject json) throws JSONException {
        String receipt = json.toString();
        // The library gives the Play signature of the receipt; this stub gives the hex of the
        // receipt string's hashCode.
        Purchase purchase = new Purchase(receipt, Integer.toHexString(receipt.hashCode()));
        s_owned.put(purchase.getPurchaseToken(), purchase);
        return purchase;
    }
}
