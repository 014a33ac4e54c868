// Stand-in for the Play Billing client library, which no registry here serves: only what
// com.cydevan.beacon calls, answering from the in-memory store in BillingClient.
package com.android.billingclient.api;

public class BillingResult {
    private int m_responseCode;

    public int getResponseCode() {
        return m_responseCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingResult m_result = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            m_result.m_responseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            return m_result;
        }
    }
}
