// Stand-in for Play Billing's PurchasesUpdatedListener (no registry here serves it).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
