/*
 * Records which icon packs the user owns by writing one boolean per SKU into shared preferences,
 * using the SKU string as the key. The constructor does all the work: if the stored account mail
 * matches a fixed address, it unlocks every pack from IconFactory's list at once; otherwise it
 * connects to Google Play Billing and, once setup reports OK, copies each in-app purchase's state
 * into preferences. In the billing case the results arrive asynchronously after the constructor
 * returns.
 */
package mic.app.gastosdiarios.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

import mic.app.gastosdiarios.models.ModelIconStore;

/**
 * -------------------------------------- REQUEST PURCHASED ICONS --------------------------------------
 * Class used to check the purchases, the user, dev account or google play
 */
public class RequestPurchasedIcons implements PurchasesUpdatedListener {

    private static final String TAG = "BILLING_LIBRARY_2";

    private BillingClient billingClient;
    private final SharedPreferences preferences;
    private final List<ModelIconStore> listIconPack;
    private final Context context;

    public RequestPurchasedIcons(Context context) {
        Log.i(TAG, "RequestPurchasedIcons()");
        listIconPack = new IconFactory(context).getListIconPack();
        preferences = new Function(context).getSharedPreferences();
        this.context = context;

        if (isDeveloperAccount()) {
            Log.i(TAG, "Developer account, show all icons!");
            // Sets both the in-memory model flag and the stored preference for every pack.
            activateAll();
        } else {
            Log.i(TAG, "startInAppBilling()");
            startServiceConnection();
        }
    }

    private void activateAll() {
        for (ModelIconStore item : listIconPack) {
            item.setPurchased(true);
            preferences.edit().putBoolean(item.getSku(), true).apply();
        }
    }

    /**
     * An absent mail_user_account value gives false, so the billing path is the default.
     */
    private boolean isDeveloperAccount() {
        String userMail = preferences.getString("mail_user_account", null);
        return userMail != null && userMail.equals("developer@mail.example");
    }

    private void queryPurchases() {
        Log.i(TAG, "queryPurchases()");

        boolean bought = false;
        // Only called from onBillingSetupFinished after an OK result, so billingClient is built
        // and connected here.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase item : purchasesResult.getPurchasesList()) {
                // Any state other than PURCHASED, such as pending, writes false and can clear a
                // previously stored true. SKUs not in the result keep their stored value.
                if (item.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    Log.i(TAG, "User is owner of: " + item.getSku());
                    bought = true;
                    preferences.edit().putBoolean(item.getSku(), true).apply();
                } else {
                    preferences.edit().putBoolean(item.getSku(), false).apply();
                }
            }
            if (!bought) Log.i(TAG, "User has not purchases");
        } else {
            // On failure the stored ownership values are left as they were.
            Log.i(TAG, "Failed to get inventory: " + purchasesResult);
        }
    }

    private void startServiceConnection() {
        Log.i(TAG, "startServiceConnection()");
        // This object is registered as the purchase listener; the library will not build a client
        // unless pending purchases are enabled.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // A setup result other than OK queries nothing and leaves the preferences
                // unchanged.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "BillingClient is ready.");
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnection is only logged; nothing reconnects, so ownership is refreshed
                // only when a new instance is created.
                Log.i(TAG, "Try to restart the connection on the next request to Google Play by calling the startConnection() method.");
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Purchase updates are only logged, so a new purchase is not written to preferences until
        // queryPurchases runs again.
        Log.i(TAG, "onPurchasesUpdated()");
    }

}
