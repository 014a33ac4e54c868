// Stand-in for the Play Billing client library, which no registry here serves: only what
// com.cydevan.beacon calls, answering from the in-memory store in BillingClient.
package com.android.billingclient.api;

public class ConsumeParams {
    String m_purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ConsumeParams m_params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            m_params.m_purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return m_params;
        }
    }
}
