// Stand-in for the Play Billing client library, which no registry here serves: only what
// com.cydevan.beacon calls, answering from the in-memory store in BillingClient.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, read from the store's JSON receipt. */
public class Purchase {
    private final String m_originalJson;
    private final String m_signature;
    private final JSONObject m_json;

    public Purchase(String json, String signature) throws JSONException {
        m_originalJson = json;
        m_signature = signature;
        m_json = new JSONObject(json);
    }

    public String getSku() {
        return m_json.optString("productId");
    }

    public String getPurchaseToken() {
        return m_json.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return m_json.optInt("purchaseState");
    }

    public boolean isAcknowledged() {
        return m_json.optBoolean("acknowledged");
    }

    public String getOriginalJson() {
        return m_originalJson;
    }

    public String getSignature() {
        return m_signature;
    }

    /**
     * The library also defines UNSPECIFIED_STATE as 0, which this stub leaves out.
     */
    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public static class PurchasesResult {
        private final int m_responseCode;
        private final List<Purchase> m_purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            m_responseCode = responseCode;
            m_purchases = purchases;
        }

        public int getResponseCode() {
            return m_responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return m_purchases;
        }
    }
}
