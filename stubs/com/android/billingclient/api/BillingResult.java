// Stand-in for Play Billing's BillingResult (no registry here serves it): a response code.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    /**
     * Built directly here; the library uses newBuilder and adds a debug message.
     */
    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "responseCode: " + responseCode;
    }
}
