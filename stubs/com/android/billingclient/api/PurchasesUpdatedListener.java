// Stand-in for the Play Billing client library, which no registry here serves: only what
// com.cydevan.beacon calls, answering from the in-memory store in BillingClient.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
