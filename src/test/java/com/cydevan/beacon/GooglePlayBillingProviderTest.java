/*
 * Checks the provider against the stub store. Each test builds a fresh resumed activity, hands it
 * to Globals, reloads the catalog (which also empties the owned purchases) and builds a provider
 * for account "player". The listener logs each callback as a short string in m_calls and keeps the
 * last purchase's token, receipt and signature, so tests compare call lists and read those fields.
 * Helpers wrap the usual steps: load initializes and clears the log, buy sets the stub's next
 * answer and starts a purchase, and restore returns the log of one restore.
 */
package com.cydevan.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingProviderTest {

    /**
     * Indexed by the status the provider passes to onPurchase, so 2 logs as CANCELED; a status
     * outside 0 to 4 would throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] STATUS = {"SUCCESS", "FAILED", "CANCELED", "PENDING", "RESTORED"};

    private final List<String> m_calls = new ArrayList<>();
    private String m_json, m_token, m_receipt, m_signature;
    private ActivityController<Activity> m_activity;
    private GooglePlayBillingProvider m_provider;

    private final GooglePlayBillingProvider.Listener m_listener = new GooglePlayBillingProvider.Listener() {
        public void onInitializeSuccess(String skusJson) { m_calls.add("init"); m_json = skusJson; }
        public void onInitializeError(String error) { m_calls.add("initError"); }
        public void onPurchase(int status, String productId, String orderId, String receipt, String signature) {
            m_calls.add(STATUS[status] + " " + productId);
            m_token = orderId;
            m_receipt = receipt;
            m_signature = signature;
        }
        public void onRestoreSuccess() { m_calls.add("restored"); }
        public void onRestoreError() { m_calls.add("restoreError"); }
    };

    private static SkuDetails sku(String id, String type, String period) throws Exception {
        return new SkuDetails(new JSONObject().put("productId", id).put("type", type).put("title", id)
                .put("price", "$1").put("price_amount_micros", 1000000).put("price_currency_code", "USD")
                .put("subscriptionPeriod", period).toString());
    }

    @Before
    public void setUp() throws Exception {
        m_activity = Robolectric.buildActivity(Activity.class).setup();
        Globals.setActivity(m_activity.get());
        // "gold" has the period "PaX", which the provider cannot parse, so the test can check how
        // it falls back.
        BillingClient.setCatalog(sku("coins", "inapp", null), sku("vip", "subs", "P1M"), sku("gold", "subs", "PaX"));
        m_provider = new GooglePlayBillingProvider(m_listener, "player");
    }

    /**
     * The stub posts every answer to the main looper, so nothing reaches the listener until this
     * runs the queued messages.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void load() {
        m_provider.initialize(new String[] {"coins"}, new String[] {"vip", "gold"});
        idle();
        m_calls.clear();
    }

    /**
     * Returns null when no entry has that storeProductName, so a caller that chains has or
     * getString on the result fails with a NullPointerException.
     */
    private JSONObject entry(String productId) throws Exception {
        JSONArray catalog = new JSONArray(m_json);
        for (int i = 0; i < catalog.length(); i++) {
            if (catalog.getJSONObject(i).getString("storeProductName").equals(productId))
                return catalog.getJSONObject(i);
        }
        return null;
    }

    /**
     * answerNextFlow covers only the next flow, so each purchase needs its own call.
     */
    private void buy(String productId, int purchaseState) {
        BillingClient.answerNextFlow(purchaseState);
        m_provider.startPurchase(productId);
        idle();
    }

    /**
     * Returns m_calls itself, not a copy, so later callbacks would also show up in the returned
     * list.
     */
    private List<String> restore() {
        m_calls.clear();
        m_provider.restorePurchases();
        idle();
        return m_calls;
    }

    @Test
    public void initializeSendsBothKindsInOneArray() throws Exception {
        m_provider.initialize(new String[] {"coins"}, new String[] {"vip", "gold"});
        idle();
        assertEquals(Arrays.asList("init"), m_calls);
        // One coins entry plus two subscriptions: the in-app and subscription details arrive in
        // one array.
        assertEquals(3, new JSONArray(m_json).length());
        assertFalse(entry("coins").has("subsPeriodUnit"));
        JSONObject vip = entry("vip");
        // "P1M" reads as a count of 1 and the unit Month.
        assertEquals("Month", vip.getString("subsPeriodUnit"));
        assertEquals(1, vip.getInt("subsPeriodNUnits"));
        // "PaX": an unknown unit letter leaves the unit out, a count that is no number gives 0.
        assertFalse(entry("gold").has("subsPeriodUnit"));
        assertEquals(0, entry("gold").getInt("subsPeriodNUnits"));
    }

    @Test
    public void purchaseIsCanceledUnpaidAndSucceedsPaid() throws Exception {
        load();
        m_provider.startPurchase("coins");
        idle();
        assertEquals(Arrays.asList("CANCELED coins"), m_calls);

        buy("coins", Purchase.PurchaseState.PURCHASED);
        // Index 1, because the canceled entry from the first attempt is still in the log.
        assertEquals("SUCCESS coins", m_calls.get(1));
        // The orderId the provider reports equals the receipt's purchaseToken.
        assertEquals(m_token, new JSONObject(m_receipt).getString("purchaseToken"));
        assertFalse(m_token.isEmpty() || m_signature.isEmpty());
    }

    @Test
    public void unknownProductFailsAtOnceAndPendingIsReported() {
        load();
        m_provider.startPurchase("nothing");
        // Checked without idle, because an unknown product fails inside startPurchase itself.
        assertEquals(Arrays.asList("FAILED nothing"), m_calls);

        buy("coins", Purchase.PurchaseState.PENDING);
        assertEquals("PENDING coins", m_calls.get(1));
    }

    @Test
    public void restoreReportsOwnedPurchasesOfBothKinds() {
        load();
        buy("coins", Purchase.PurchaseState.PURCHASED);
        buy("vip", Purchase.PurchaseState.PURCHASED);
        // coins comes before vip in insertion order in the stub's owned map, and the closing
        // "restored" follows every per-purchase report.
        assertEquals(Arrays.asList("RESTORED coins", "RESTORED vip", "restored"), restore());
    }

    @Test
    public void acknowledgeAndConsumeChangeTheOwnedPurchase() throws Exception {
        load();
        buy("vip", Purchase.PurchaseState.PURCHASED);
        m_provider.acknowledgePurchase(m_token);
        idle();
        // Restore reports vip again, which refreshes m_receipt with the stored receipt that the
        // acknowledge rewrote.
        restore();
        assertTrue(new JSONObject(m_receipt).getBoolean("acknowledged"));

        buy("coins", Purchase.PurchaseState.PURCHASED);
        m_provider.consumePurchase(m_token);
        idle();
        // Consuming removes coins from the store, so only vip is restored.
        assertEquals(Arrays.asList("RESTORED vip", "restored"), restore());
    }

    @Test
    public void subscriptionReplacesTheOwnedOne() {
        load();
        buy("vip", Purchase.PurchaseState.PURCHASED);
        // Only gold remains, so buying gold dropped the owned vip from the store.
        buy("gold", Purchase.PurchaseState.PURCHASED);
        assertEquals(Arrays.asList("RESTORED gold", "restored"), restore());
    }

    @Test
    public void launchWithNoUpdateFailsFiveSecondsAfterResume() {
        load();
        // 0 is neither PURCHASED (1) nor PENDING (2), so the stub answers this flow with no update
        // at all.
        buy("coins", 0);
        m_activity.pause().resume();
        // Nothing is reported 4999 ms after the resume; one more millisecond, at 5000 ms, brings
        // the failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertTrue(m_calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("FAILED coins"), m_calls);
    }

    @Test
    public void disposeStopsResumeCalls() {
        load();
        buy("coins", 0);
        // After dispose, the pause and resume below lead to no failure, even 10 s later.
        m_provider.dispose();
        m_activity.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(m_calls.isEmpty());
    }

    @Test
    public void failedSetupAndDisconnectFailEveryWaitingRequest() {
        // No idle yet, so setup has not finished, and both initialize and restore wait for it.
        m_provider.initialize(new String[] {"coins"}, new String[] {});
        m_provider.restorePurchases();
        // Calls the provider's own setup callback directly with BILLING_UNAVAILABLE, and both
        // waiting requests fail in the order they were made.
        m_provider.onBillingSetupFinished(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE).build());
        assertEquals(Arrays.asList("initError", "restoreError"), m_calls);

        load();
        // After dispose, the purchase and the restore wait instead of running, and the disconnect
        // below fails both.
        m_provider.dispose();
        m_provider.startPurchase("coins");
        m_provider.restorePurchases();
        m_provider.onBillingServiceDisconnected();
        assertEquals(Arrays.asList("FAILED coins", "restoreError"), m_calls);
    }
}
