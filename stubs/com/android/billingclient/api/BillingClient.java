// Stand-in for Play Billing's BillingClient (no registry here serves it): a billing service that
// answers unpaid. It connects, lists the products asked for, holds no purchase, and ends every
// purchase flow without a purchase. Only a test's own call (setPurchasesForTest) records one.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class BillingClient {
    private static final String TAG = "BillingClient";
    private static List<Purchase> purchases = new ArrayList<>();
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: the purchases the service holds from now on (none clears them). */
    public static void setPurchasesForTest(Purchase... list) {
        purchases = new ArrayList<>(Arrays.asList(list));
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Answers OK at once on the caller's thread and never calls onBillingServiceDisconnected;
        // the library binds to the Play service and answers later.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> list = new ArrayList<>();
        // Every product asked for is listed, where the library returns only products set up in the
        // store.
        for (String sku : params.skusList) {
            list.add(new SkuDetails(sku));
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), list);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), new ArrayList<>(purchases));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.i(TAG, "purchase flow of " + params.skuDetails + " ends without a purchase");
        if (listener != null) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : purchases) {
            if (Objects.equals(purchase.getPurchaseToken(), params.purchaseToken)) code = BillingResponseCode.OK;
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(code));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            // Does nothing here; the library's build refuses a client without it.
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Only three of the library's many response codes are defined here.
     */
    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
    }
}
