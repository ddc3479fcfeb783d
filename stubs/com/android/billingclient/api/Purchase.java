// Stand-in for Play Billing's Purchase (no registry here serves it). The stand-in billing service
// makes none; only a test builds one and records it (BillingClient.setPurchasesForTest).
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;
    private final String purchaseToken;
    private final int purchaseState;

    /**
     * The library builds a Purchase from the purchase JSON and its signature; this one takes its
     * fields directly.
     */
    public Purchase(String sku, String purchaseToken, int purchaseState) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku;
    }

    /**
     * The library also has PENDING and UNSPECIFIED_STATE.
     */
    public static class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }

        @Override
        public String toString() {
            return billingResult + ", purchases: " + purchasesList;
        }
    }
}
