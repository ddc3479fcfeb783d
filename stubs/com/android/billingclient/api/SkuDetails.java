// Stand-in for Play Billing's SkuDetails (no registry here serves it): a listed product, which
// the stand-in billing service prices at nothing.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    /**
     * The library returns the store's formatted price here.
     */
    public String getPrice() {
        return "n/a";
    }

    @Override
    public String toString() {
        return "SkuDetails: " + sku;
    }
}
