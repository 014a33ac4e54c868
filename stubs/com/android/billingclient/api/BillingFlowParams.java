// Stand-in for the Play Billing client library, which no registry here serves: only what
// com.cydevan.beacon calls, answering from the in-memory store in BillingClient.
package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails m_skuDetails;
    String m_accountId;
    String m_oldToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams m_params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            m_params.m_skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String accountId) {
            m_params.m_accountId = accountId;
            return this;
        }

        /** The owned subscription that the new one replaces. */
        public Builder setOldSku(String oldSku, String purchaseToken) {
            m_params.m_oldToken = purchaseToken;
            return this;
        }

        public BillingFlowParams build() {
            return m_params;
        }
    }
}
