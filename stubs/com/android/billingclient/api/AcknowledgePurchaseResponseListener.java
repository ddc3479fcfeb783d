// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (no registry here serves it).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
