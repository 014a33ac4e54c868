/*
 * Wraps the Google Play BillingClient so a Listener can load a product catalog, buy items, restore
 * purchases, and acknowledge or consume them by purchase token. Each public call goes through
 * runRequest, which runs the work at once if the client is connected. Otherwise it queues the work
 * and starts a connection, and onBillingSetupFinished or onBillingServiceDisconnected later drains
 * that queue. Purchase results arrive in onPurchasesUpdated, which matches them with product ids
 * that startPurchase queued in m_pending. Tokens of unacknowledged purchases gather in m_unacked
 * until acknowledgePurchase or consumePurchase succeeds. initialize must fill m_skuDetails before
 * startPurchase can find any product.
 */
package com.cydevan.beacon;

import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingProvider implements
        IActivityListener, PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Status codes passed as ints to Listener.onPurchase; each constant's value equals its
     * ordinal, so fromInt can index values() directly.
     */
    private enum PurchaseStatus {
        SUCCESS(0),
        FAILED(1),
        CANCELED(2),
        PENDING(3),
        RESTORED(4);

        /**
         * Maps an int back to its status, e.g. 3 gives PENDING; a value outside 0..4 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static PurchaseStatus fromInt(int val) {
            return values()[val];
        }

        public int intValue() {
            return value;
        }

        private final int value;

        PurchaseStatus(int value) {
            this.value = value;
        }
    }

    /**
     * Receives every result of this provider; initialize, startPurchase and restorePurchases
     * report only through these callbacks, never through return values.
     */
    public interface Listener {
        void onInitializeSuccess(String skusJson);
        void onInitializeError(String error);
        /**
         * The orderId argument carries the purchase token, which acknowledgePurchase and
         * consumePurchase expect back. Failed reports pass empty strings for orderId, receipt and
         * signature.
         */
        void onPurchase(int status, String productId, String orderId, String receipt, String signature);
        void onRestoreSuccess();
        void onRestoreError();
    }

    private static final String TAG = "PlayBilling";

    private static void DEBUG(String tag, String msg) {
    }

    private BillingClient m_client;
    private String m_accountId;
    /**
     * Catalog keyed by SKU, holding both in-app and subscription entries; null until initialize's
     * request runs, and rebuilt on each initialize.
     */
    private HashMap<String, SkuDetails> m_skuDetails;
    private Listener m_listener;

    // Billing client might not be ready right away, so we keep a queue
    // where the first part of a pair is used if billing is ready and
    // second part is used if not.
    private Queue<Pair<Runnable,Runnable>> m_reqs = new ArrayDeque<>();

    // Purchase callbacks don't have any ref to what gets purchased, so we
    // have to keep track of what was the last trying to be purchased
    private Queue<String> m_pending = new ArrayDeque<>();

    // Purchase tokens that have not been acknowledged yet
    private HashSet<String> m_unacked = new HashSet<>();

    /**
     * Set only when initialize is given a non-empty subscription list; restorePurchases queries
     * subscriptions only when it is true.
     */
    private boolean m_hasSubs;

    public GooglePlayBillingProvider(Listener listener, String accountId) {
        m_listener = listener;
        m_accountId = accountId;
        m_client = BillingClient
                    .newBuilder(Globals.getActivity())
                    .enablePendingPurchases()
                    .setListener(this).build();
        Globals.registerActivityListener(this);
    }

    /**
     * Sends the whole catalog to the listener as a JSON string; a serialization failure is
     * reported as an initialization error instead.
     */
    private void completeInit() {
        try {
            m_listener.onInitializeSuccess(detailsToString(m_skuDetails.values()));
        } catch (JSONException jsonException) {
            m_listener.onInitializeError("Failed to serialize catalog: " + jsonException.getMessage());
        }
    }

    /**
     * Builds one JSON object per SKU, e.g. a price of 0.99 appears as priceAmountMicros 990000.
     * Subscription period fields are added only when the SKU has a non-empty period, so in-app
     * entries lack them.
     */
    private String detailsToString(Collection<SkuDetails> details) throws JSONException {
        JSONArray array = new JSONArray();
        for (SkuDetails v : details) {
            JSONObject obj = new JSONObject();
            obj.put("localizedTitle", v.getTitle());
            obj.put("localizedPrice", v.getPrice());
            obj.put("localizedDesc", v.getDescription());
            obj.put("currencyCode", v.getPriceCurrencyCode());
            obj.put("priceAmountMicros", v.getPriceAmountMicros());
            obj.put("storeProductName", v.getSku());
            String subsPeriod = v.getSubscriptionPeriod();
            if (subsPeriod != null && !subsPeriod.isEmpty()) {
                obj.put("subsPeriodUnit", subsPeriodGetUnit(subsPeriod));
                obj.put("subsPeriodNUnits", subsPeriodGetNumberOfUnits(subsPeriod));
            }
            array.put(obj);
        }
        return array.toString();
    }

    /**
     * Reads the count from a period string like "P3M": the characters between the leading P and
     * the unit letter, here "3". Strings of length 2 or less, or compound periods such as "P1Y2M"
     * whose middle "1Y2" does not parse, give 0.
     */
    private int subsPeriodGetNumberOfUnits(String subsPeriod) {
        if (subsPeriod.length() > 2) {
            try {
                return Integer.parseInt(subsPeriod.substring(1, subsPeriod.length() - 1));
            } catch (Exception e) {
                // IGNORE
            }
        }
        return 0;
    }

    /**
     * Maps the final letter of a period like "P1W" to "Week"; strings of length 2 or less, or an
     * unknown letter, give null, which JSONObject.put treats as removing the key.
     */
    private String subsPeriodGetUnit(String subsPeriod) {
        if (subsPeriod.length() > 2) {
            char c = subsPeriod.charAt(subsPeriod.length() - 1);
            if (c == 'D')
                return "Day";
            else if (c == 'M')
                return "Month";
            else if (c == 'W')
                return "Week";
            else if (c == 'Y')
                return "Year";
        }
        return null;
    }

    private boolean isIABv6OrNewer() {
        // An OK response for this feature is the minimum the client accepts after setup.
        return m_client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * All SKU queries share the same connection fallback, so a failed connection here always
     * surfaces as an initialization error.
     */
    private void querySkuDetails(String skuType, List<String> skuList, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(skuType)
                .build();
        runRequest(() -> m_client.querySkuDetailsAsync(params, listener),
                () -> m_listener.onInitializeError("BillingClient connection error"));
    }

    private void reportFailedPurchase(PurchaseStatus status, String productId) {
        m_listener.onPurchase(status.intValue(), productId, "", "", "");
    }

    /**
     * Reports a purchase with its own SKU rather than a queued product id. A purchase still in
     * PENDING state overrides the status given, and null fields become empty strings so the
     * listener never receives null.
     */
    private void reportPurchase(PurchaseStatus status, Purchase purchase) {
        // sku is usually the product ID (the item name we pass to the purchase API)
        String sku = purchase.getSku();

        // receipt is the JSON response from the store with purchaseToken and other details
        String receipt = purchase.getOriginalJson();

        // any sort of signature to validate the receipt
        String signature = purchase.getSignature();

        // orderId here holds the purchase token
        String orderId = purchase.getPurchaseToken();

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
            status = PurchaseStatus.PENDING;

        m_listener.onPurchase(status.intValue(), sku != null ? sku : "",
                orderId != null ? orderId : "", receipt != null ? receipt : "",
                signature != null ? signature : "");
    }

    /**
     * Turns a BillingResponseCode into readable text for logs; codes not listed give "UNKNOWN
     * REASON".
     */
    private static String responseToString(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER ERROR";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM ALREADY OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM NOT OWNED";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE NOT SUPPORTED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE DISCONNECTED";
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "SERVICE TIMEOUT";
            default:
                return "UNKNOWN REASON";
        }
    }

    /**
     * The check and the queueing both happen inside the Globals.runOnUiThread callback, so reads
     * and writes of m_reqs take place there. Each call made while the client is not ready also
     * calls startConnection again.
     */
    private void runRequest(Runnable req, Runnable failedReq) {
        Globals.runOnUiThread(() -> {
            if (m_client.isReady())
                req.run();
            else {
                m_reqs.add(Pair.create(req, failedReq)); // will be executed either in onBillingSetupFinished or onBillingServiceDisconnected
                m_client.startConnection(this);
            }
        });
    }

    /**
     * Takes a purchase token, not an order id. Tokens absent from m_unacked are ignored, so
     * repeated calls after a success do nothing. A failed ack leaves the token in the set so it
     * can be retried.
     */
    public void acknowledgePurchase(String orderId) {
        if (!m_unacked.contains(orderId))
            return;

        DEBUG(TAG, "acknowledgePurchase called for " + orderId);

        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(orderId).build();
        runRequest(() -> m_client.acknowledgePurchase(params,
                billingResult -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        DEBUG(TAG, "Ack success!");
                        m_unacked.remove(orderId);
                    }
                    else
                        Log.e(TAG, "Ack failed: " + responseToString(billingResult.getResponseCode()));
                }),
                () -> Log.e(TAG, "Ack failed"));
    }

    /**
     * Unlike acknowledgePurchase, this does not check m_unacked first, so any token is sent.
     * Consuming also clears the token from m_unacked on success, since a consumed purchase needs
     * no separate ack.
     */
    public void consumePurchase(String orderId) {
        DEBUG(TAG, "consumePurchase called for " + orderId);

        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(orderId).build();
        runRequest(() -> m_client.consumeAsync(params,
                (billingResult, purchaseToken) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        DEBUG(TAG,"Consume success!");
                        if (m_unacked.contains(orderId))
                            m_unacked.remove(orderId);
                    }
                    else
                        Log.e(TAG, "Consume failed: " + responseToString(billingResult.getResponseCode()));
                }),
                () -> Log.e(TAG, "Consume failed"));
    }

    /**
     * Stops activity callbacks right away, but closes the connection later inside the
     * Globals.runOnUiThread callback and only when the client is ready.
     */
    public void dispose() {
        Globals.unregisterActivityListener(this);
        Globals.runOnUiThread(() -> {
            if (m_client.isReady())
                m_client.endConnection();
        });
    }

    //
    // IActivityListener
    //

    @Override
    public void onPause() {
        // nothing to do
    }

    /**
     * Coming back to the app with a product still in m_pending means the purchase UI closed. If
     * onPurchasesUpdated has not dequeued it within 5000 ms, the oldest pending product is
     * reported as FAILED.
     */
    @Override
    public void onResume() {
        if (!m_pending.isEmpty()) {
            // if we don't get a callback within a few seconds, we assume the purchase ui
            // for a pending state was closed/aborted by the user
            new Handler().postDelayed(() -> {
                if (!m_pending.isEmpty()) {
                    Log.w(TAG, "Unsettled pending purchase found");
                    String pendingProductId = m_pending.remove();
                    if (pendingProductId != null)
                        reportFailedPurchase(PurchaseStatus.FAILED, pendingProductId);
                }
            }, 5000);
        }
    }

    //
    // PurchasesUpdatedListener
    //

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Every callback dequeues one pending product id, whatever the result, so m_pending stays
        // in step with launched flows.
        int responseCode = billingResult.getResponseCode();
        DEBUG(TAG, "onPurchasesUpdated: Response=" + responseToString(responseCode));

        String pendingProductId = null;
        if (!m_pending.isEmpty())
            pendingProductId = m_pending.remove();

        // Any response other than OK or USER_CANCELED maps to FAILED, e.g. ITEM_ALREADY_OWNED
        // reports FAILED.
        PurchaseStatus status = PurchaseStatus.FAILED;
        if (responseCode == BillingClient.BillingResponseCode.OK)
            status = PurchaseStatus.SUCCESS;
        else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED)
            status = PurchaseStatus.CANCELED;

        // Without a purchase list, the only product that can be named is the dequeued pending id.
        // If none was queued, nothing is reported.
        if (purchases == null) {
            Log.e(TAG, "Got no purchases...");
            if (pendingProductId != null)
                reportFailedPurchase(status, pendingProductId);
        }
        else {
            // Unacknowledged tokens are remembered before reporting, so a listener that
            // acknowledges from inside onPurchase finds the token in m_unacked.
            for (Purchase v : purchases) {
                if (!v.isAcknowledged())
                    m_unacked.add(v.getPurchaseToken());
                reportPurchase(status, v);
            }
        }
    }

    //
    // BillingClientStateListener
    //

    @Override
    public void onBillingServiceDisconnected() {
        // Runs the failure half of every queued request, so each caller still gets exactly one
        // outcome after a lost connection.
        Log.w(TAG, "Billing client disconnected!");
        // fail any pending requests
        while (!m_reqs.isEmpty())
            m_reqs.remove().second.run();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Success needs both an OK setup result and the feature check in isIABv6OrNewer. If either
        // fails, every queued request takes its failure path.
        boolean success = false;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            DEBUG(TAG, "Billing client connected!");
            if (isIABv6OrNewer())
                success = true;
            else
                Log.e(TAG, "IAB version is too old, initialization failed!");
        }
        else {
            Log.e(TAG, "Got responseCode: " + billingResult.getResponseCode());
        }

        // Drains every request queued by runRequest while the connection was being set up, in the
        // order they were added.
        while (!m_reqs.isEmpty()) {
            Pair<Runnable,Runnable> req = m_reqs.remove();
            if (success)
                req.first.run();
            else
                req.second.run();
        }
    }

    //
    // Public API: initialize, restorePurchases and startPurchase to interact with Google Play
    //

    public void initialize(String[] iapItems, String[] subsItems) {
        // Arrays.asList wraps the arrays rather than copying them, so the lists reflect the
        // caller's arrays when the queries run later.
        final List<String> iaps = Arrays.asList(iapItems);
        final List<String> subs = Arrays.asList(subsItems);
        runRequest(() -> {
            m_skuDetails = new HashMap<>();
            // Subscriptions are queried only after the in-app query succeeds, so completeInit runs
            // once, with both kinds in the map. Any failure stops the chain with a single
            // onInitializeError carrying the response code.
            querySkuDetails(BillingClient.SkuType.INAPP, iaps, (billingResult, skuDetailsList) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (SkuDetails v : skuDetailsList)
                        m_skuDetails.put(v.getSku(), v);

                    DEBUG(TAG, "Got details for " + skuDetailsList.size() + " in-app entries");
                    if (subs != null && subs.size() > 0) {
                        m_hasSubs = true;
                        querySkuDetails(BillingClient.SkuType.SUBS, subs, (subsResult, subsDetailsList) -> {
                            if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK && subsDetailsList != null) {
                                DEBUG(TAG, "Got details for " + subsDetailsList.size() + " subs entries");
                                for (SkuDetails v : subsDetailsList)
                                    m_skuDetails.put(v.getSku(), v);
                                completeInit();
                            }
                            else
                                m_listener.onInitializeError("Failed to query subs: " + subsResult.getResponseCode());
                        });
                    } else
                        completeInit();
                }
                else
                    m_listener.onInitializeError("Failed to query iaps: " + billingResult.getResponseCode());
            });
        }, () -> m_listener.onInitializeError("BillingClient connection error"));
    }

    /**
     * In-app purchases are reported first, then subscriptions when m_hasSubs is set.
     * onRestoreSuccess follows all RESTORED reports, and any non-OK query result gives
     * onRestoreError. The queries run synchronously inside the request.
     */
    public void restorePurchases() {
        runRequest(() -> {
            Purchase.PurchasesResult inAppResult = m_client.queryPurchases(BillingClient.SkuType.INAPP);
            if (inAppResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase v : inAppResult.getPurchasesList()) {
                    if (!v.isAcknowledged())
                        m_unacked.add(v.getPurchaseToken());
                    reportPurchase(PurchaseStatus.RESTORED, v);
                }
                // m_hasSubs is false until an initialize with subscriptions reaches the in-app
                // query's success path, so a restore before that skips subscriptions.
                if (!m_hasSubs)
                    m_listener.onRestoreSuccess();
                else {
                    Purchase.PurchasesResult subResult = m_client.queryPurchases(BillingClient.SkuType.SUBS);
                    if (subResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (Purchase v : subResult.getPurchasesList()) {
                            if (!v.isAcknowledged())
                                m_unacked.add(v.getPurchaseToken());
                            reportPurchase(PurchaseStatus.RESTORED, v);
                        }
                        m_listener.onRestoreSuccess();
                    }
                    else
                        m_listener.onRestoreError();
                }
            }
            else
                m_listener.onRestoreError();
        }, () -> m_listener.onRestoreError());
    }

    public void startPurchase(String productId) {
        // Requires a completed initialize: unknown product ids are reported as FAILED without
        // contacting the store.
        SkuDetails skuDetails = m_skuDetails.get(productId);
        if (skuDetails == null) {
            Log.e(TAG, "Unable to purchase " + productId + ": SKU details not available");
            reportFailedPurchase(PurchaseStatus.FAILED, productId);
            return;
        }

        // The account id passed at construction is attached to every purchase flow.
        BillingFlowParams.Builder params = BillingFlowParams.newBuilder()
                                                            .setSkuDetails(skuDetails)
                                                            .setObfuscatedAccountId(m_accountId);

        final String newSku = skuDetails.getSku();
        final boolean isSubs = skuDetails.getType().equals(BillingClient.SkuType.SUBS);
        runRequest(() -> {
            if (isSubs) {
                // when a different subscription is already owned, set the old sku & purchase token
                // so the new subscription replaces it
                String oldSku = null;
                String oldToken = null;
                // Queries owned subscriptions synchronously so the new one can replace an existing
                // one. The last entry in the list is taken as the current one, and its token goes
                // with the old SKU.
                Purchase.PurchasesResult subsResult = m_client.queryPurchases(BillingClient.SkuType.SUBS);
                if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<Purchase> subs = subsResult.getPurchasesList();
                    // TODO: Should we handle multiple active subs?
                    if (subs != null && !subs.isEmpty()) {
                        Purchase v = subs.get(subs.size() - 1); // latest one
                        oldSku = v.getSku();
                        oldToken = v.getPurchaseToken();
                    }
                }
                // No replacement is set when nothing is owned or the same SKU is bought again.
                if (oldSku != null && !oldSku.isEmpty() && !newSku.equals(oldSku)) {
                    DEBUG(TAG, "Replacing " + oldSku + " with " + newSku);
                    params.setOldSku(oldSku, oldToken);
                }
            }

            // A successful launch only opens the UI. The outcome comes later through
            // onPurchasesUpdated, or through the onResume timeout, both of which use the product
            // id queued here.
            BillingResult result = m_client.launchBillingFlow(Globals.getActivity(), params.build());
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                DEBUG(TAG, "launchBillingFlow succeeded");
                m_pending.add(productId);
            } else {
                Log.e(TAG, "launchBillingFlow failed");
                reportFailedPurchase(PurchaseStatus.FAILED, productId);
            }
        }, () -> reportFailedPurchase(PurchaseStatus.FAILED, productId));
    }
}
