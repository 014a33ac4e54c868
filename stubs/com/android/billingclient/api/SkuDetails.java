// Stand-in for the Play Billing client library, which no registry here serves: only what
// com.cydevan.beacon calls, answering from the in-memory store in BillingClient.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A catalog entry, read from the store's JSON. */
public class SkuDetails {
    private final JSONObject m_json;

    public SkuDetails(String json) throws JSONException {
        m_json = new JSONObject(json);
    }

    public String getSku() {
        return m_json.optString("productId");
    }

    public String getType() {
        return m_json.optString("type");
    }

    public String getPrice() {
        return m_json.optString("price");
    }

    public long getPriceAmountMicros() {
        return m_json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return m_json.optString("price_currency_code");
    }

    public String getTitle() {
        return m_json.optString("title");
    }

    public String getDescription() {
        return m_json.optString("description");
    }

    public String getSubscriptionPeriod() {
        return m_json.optString("subscriptionPeriod");
    }
}
