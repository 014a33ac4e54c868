/*
 * Drives the billing provider through one session against the stub store and prints each listener
 * call instead of asserting on it. The catalog holds an in-app "coins" and a monthly "vip"
 * subscription, and the provider gets the account id "player-1". After each step that waits on the
 * stub, the main looper is idled so the callbacks the stub posted run before the next step.
 */
package com.cydevan.beacon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's part, end to end: run with mvn -B -q test -Dtest=BillingExample.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {

    @Test
    public void run() throws Exception {
        Globals.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        BillingClient.setCatalog(
                new SkuDetails("{\"productId\":\"coins\",\"type\":\"inapp\",\"title\":\"Coins\","
                        + "\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}"),
                new SkuDetails("{\"productId\":\"vip\",\"type\":\"subs\",\"title\":\"VIP\",\"price\":\"$4.99\","
                        + "\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\"}"));

        GooglePlayBillingProvider provider = new GooglePlayBillingProvider(new GooglePlayBillingProvider.Listener() {
            public void onInitializeSuccess(String skusJson) { System.out.println("onInitializeSuccess " + skusJson); }
            public void onInitializeError(String error) { System.out.println("onInitializeError " + error); }
            public void onPurchase(int status, String productId, String orderId, String receipt, String signature) {
                // The status prints as a number, which the provider test's STATUS table reads as 0
                // success, 1 failed, 2 canceled, 3 pending and 4 restored.
                System.out.println("onPurchase " + status + " " + productId + " " + orderId + " " + receipt + " " + signature);
            }
            public void onRestoreSuccess() { System.out.println("onRestoreSuccess"); }
            public void onRestoreError() { System.out.println("onRestoreError"); }
        }, "player-1");

        provider.initialize(new String[] {"coins"}, new String[] {"vip"});
        shadowOf(Looper.getMainLooper()).idle();
        // No answerNextFlow call comes before this, so the stub answers the flow as canceled.
        provider.startPurchase("coins");
        shadowOf(Looper.getMainLooper()).idle();
        // An unknown product is reported as failed at once, so no idle is needed before the
        // restore.
        provider.startPurchase("unknown");
        provider.restorePurchases();
        shadowOf(Looper.getMainLooper()).idle();
        provider.dispose();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
