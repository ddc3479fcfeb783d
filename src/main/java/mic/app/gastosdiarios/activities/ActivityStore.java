/*
 * Shows a list of icon packs and sells them as one-time in-app products through the Play Billing
 * library. onCreate loads the packs, binds them to a RecyclerView adapter and connects the
 * BillingClient; once setup succeeds, prices for every pack's SKU are queried into listSkuDetails.
 * Clicking an unbought pack looks up its SkuDetails and launches the billing flow, whose result
 * arrives in onPurchasesUpdated and is then acknowledged. On a successful acknowledgement the pack
 * is marked purchased in the shared list, saved in preferences under its SKU and a thanks dialog
 * is shown. Clicking a pack already bought opens a help dialog instead.
 */
package mic.app.gastosdiarios.activities;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterStore;
import mic.app.gastosdiarios.adapters.recyclerview.OnPurchaseListener;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelIconStore;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.IconFactory;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityStore extends AppCompatActivity implements PurchasesUpdatedListener, OnPurchaseListener {

    private static final String TAG = "BILLING_LIBRARY_2";

    /**
     * Replaced by a new instance on every startServiceConnection call; this activity is registered
     * as its purchase listener.
     */
    private BillingClient billingClient;
    /**
     * Set true only when setup returns OK and false on disconnect; executeServiceRequest reads it
     * to decide whether to reconnect before running a request.
     */
    private boolean isServiceConnected = false;
    /**
     * Starts empty and is replaced wholesale by a successful details query; while it is empty,
     * purchase clicks find no details and only log.
     */
    private List<SkuDetails> listSkuDetails = new ArrayList<>();

    /**
     * The same list instance is handed to the adapter, so updateListIconPack changes items in
     * place and then only needs to notify the adapter.
     */
    private List<ModelIconStore> listIconPack;

    private AdapterStore adapter;
    private CustomDialog customDialog;
    private SharedPreferences preferences;



    /**
     * Shown when a pack that is already purchased is clicked; its single OK button dismisses it.
     */
    private void dialogInformation() {

        final Dialog dialog = customDialog.buildDialog(
                R.layout.dialog_icon_store_help, true);

        customDialog.setTextDialog(R.id.textTitle1);
        customDialog.setTextDialog(R.id.textTitle2);

        customDialog.setTextDialog(R.id.textCategory1);
        customDialog.setTextDialog(R.id.textCategory2);
        customDialog.setTextDialog(R.id.textCategory3);
        customDialog.setTextDialog(R.id.textCategory4);
        customDialog.setTextDialog(R.id.textCategory5);

        customDialog.setTextDialog(R.id.textAccount1);
        customDialog.setTextDialog(R.id.textAccount2);
        customDialog.setTextDialog(R.id.textAccount3);
        customDialog.setTextDialog(R.id.textAccount4);

        customDialog.setButtonDialog(R.id.buttonOk).setOnClickListener(v -> dialog.dismiss());
    }



    /**
     * Shown only after a purchase is acknowledged with OK; the heart image plays a Tada animation
     * for 3000 ms.
     */
    private void dialogThanks() {

        final Dialog dialog = customDialog.buildDialog(
                R.layout.dialog_thanks_purchase, false);

        YoYo.with(Techniques.Tada)
                .duration(3000)
                .playOn(dialog.findViewById(R.id.imageHeart));

        customDialog.setTextDialog(R.id.text1);

        customDialog.setButtonDialog(R.id.buttonClose).setOnClickListener(v -> dialog.dismiss());
    }


    /**
     * If connected, the request runs at once; otherwise a fresh client is built and the request
     * runs only if setup returns OK, so on a failed setup it is silently dropped.
     */
    private void executeServiceRequest(Runnable runnable) {
        Log.i(TAG, "executeServiceRequest()");

        if (isServiceConnected) {
            runnable.run();

        } else {
            startServiceConnection(runnable);
        }
    }



    /**
     * Linear search by SKU that returns null when the details query has not completed, has failed,
     * or did not return this SKU.
     */
    private SkuDetails getSkuDetails(String sku) {

        if (!listSkuDetails.isEmpty()) {
            for (SkuDetails skuDetails: listSkuDetails) {
                if (sku.equals(skuDetails.getSku())) {
                    return skuDetails;
                }
            }
        }

        return null;
    }



    /**
     * Collects the SKUs in the same order as listIconPack; this is the complete set queried for
     * prices.
     */
    private List<String> getSkuList() {
        Log.i(TAG, "getSkuList()");

        final List<String> list = new ArrayList<>();

        for (ModelIconStore iconStore : listIconPack) {
            list.add(iconStore.getSku());
        }

        return list;
    }



    /**
     * Pending purchases fall through without acknowledgement, so they leave the list and
     * preferences unchanged here.
     */
    private void handlePurchase(Purchase purchase) {
        Log.i(TAG, "handlePurchase()");

        //Only completed purchases are acknowledged; pending ones are skipped.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            //Acknowledge the purchase.
            final AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            // Acknowledgement is asynchronous; the outcome continues in onPurchaseAcknowledged
            // with the same purchase.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    billingResult -> onPurchaseAcknowledged(purchase, billingResult));
        }
    }



    /**
     * On OK the purchase is applied in three places: the list item, the thanks dialog and a true
     * boolean in preferences keyed by the SKU. Any other code shows a retry dialog with that code
     * and records nothing.
     */
    private void onPurchaseAcknowledged(Purchase purchase, BillingResult billingResult) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            //Purchase acknowledged
            updateListIconPack(purchase.getSku());
            dialogThanks();
            preferences.edit().putBoolean(purchase.getSku(), true).apply();

            Log.i(TAG, "Purchase successful! ("+purchase+")");
            Log.i(TAG, purchase.getSku());

        } else {
            customDialog.createDialog(R.string.message_error_try_again,
                    "code: "+billingResult.getResponseCode(),
                    R.layout.dialog_attention);
        }
    }



    /**
     * The list parameter is raw, so assigning it to listSkuDetails is unchecked; on failure or a
     * null list the previous details are kept.
     */
    private void onSkuDetailsLoaded(BillingResult billingResult, List skuDetailsList) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                skuDetailsList != null) {

            // Replaces rather than merges, so a later query fully determines which packs can be
            // bought.
            listSkuDetails = skuDetailsList;

            for (SkuDetails skuDetails : listSkuDetails) {
                Log.i(TAG, "sku: "+skuDetails.getSku()+" => "+skuDetails.getPrice());
            }

        } else {
            Log.i(TAG, "Failed to access inventory: " + billingResult);
        }
    }



    private void onNavigationClick(View v) {
        onBackPressed();
    }



    /**
     * The result returned by launchBillingFlow is not checked; the outcome of the flow is
     * delivered to onPurchasesUpdated.
     */
    private void purchaseFlow(SkuDetails skuDetails) {
        Log.i(TAG, "purchaseFlow()");
        Log.i(TAG, "skuDetails: "+skuDetails);

        final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        billingClient.launchBillingFlow(ActivityStore.this, billingFlowParams);
    }



    private void querySkuDetails() {
        Log.i(TAG, "querySkuDetails()");

        // Going through executeServiceRequest makes a dropped connection get re-established before
        // the query runs.
        executeServiceRequest(() -> requestSkuDetails());
    }



    private void requestSkuDetails() {

        final SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();

        // Every pack SKU is queried as an INAPP product, that is, a one-time purchase rather than
        // a subscription.
        skuDetailsParams.setSkusList(getSkuList()) .setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(skuDetailsParams.build(),
                (billingResult, skuDetailsList) -> {

                    onSkuDetailsLoaded(billingResult, skuDetailsList);
                });
    }




    /**
     * Each call builds a new client and overwrites the field; pending purchases are enabled, and
     * handlePurchase skips them until they are in the PURCHASED state.
     */
    private void startServiceConnection(Runnable executeOnSuccess) {
        Log.i(TAG, "startServiceConnection()");

        billingClient = BillingClient.newBuilder(ActivityStore.this)
                .enablePendingPurchases()
                .setListener(ActivityStore.this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is reset here; reconnection happens lazily on the next
                // executeServiceRequest call.
                isServiceConnected = false;
                Log.i(TAG, "Try to restart the connection on the next request to "+
                        "Google Play by calling the startConnection() method.");
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                // A non-OK setup leaves the flag false, does not run the callback and logs
                // nothing.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;

                    Log.i(TAG, "BillingClient is ready.");

                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }
        });
    }



    /**
     * Marks only the first pack whose SKU matches and refreshes the whole adapter; an unknown SKU
     * changes nothing and triggers no refresh.
     */
    private void updateListIconPack(String sku) {

        for (ModelIconStore iconStore : listIconPack) {
            if (sku.equals(iconStore.getSku())) {
                iconStore.setPurchased(true);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }



    /**
     * Entry point from the adapter: a purchased pack opens help, otherwise the billing flow starts
     * if the SKU's details were loaded.
     */
    @Override
    public void OnPurchaseClick(ModelIconStore iconStore) {
        Log.i(TAG, "OnPurchaseClick(): "+iconStore.getSku());

        if (iconStore.isPurchased()) {
            dialogInformation();

        } else {
            final SkuDetails skuDetails = getSkuDetails(iconStore.getSku());

            if (skuDetails != null) {
                purchaseFlow(skuDetails);

            } else {
                Log.i(TAG, "skuDetails is null.");
            }
        }
    }



    /**
     * Plays the right-side slide transition after the activity finishes; the toolbar navigation
     * and onKeyDown both route through here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }



    /**
     * Preferences, dialogs and the pack list are created before the adapter and billing, because
     * purchase callbacks and the adapter depend on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        preferences = new Function(this).getSharedPreferences();
        customDialog = new CustomDialog(this);
        listIconPack = new IconFactory(this).getListIconPack();

        final Theme theme = new Theme(
                this, findViewById(android.R.id.content));

        final Toolbar toolbar = theme.setToolbar(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(theme.getNavigationDrawable());
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        adapter = new AdapterStore(this, listIconPack);

        final RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // By the time querySkuDetails runs, setup has set the flag, so executeServiceRequest runs
        // requestSkuDetails directly without reconnecting.
        startServiceConnection(() -> querySkuDetails());
    }



    /**
     * Back is routed to onBackPressed so the slide transition is used; false is returned for every
     * key, including back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }

        return false;
    }



    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        Log.i(TAG, "onPointerCaptureChanged()");
    }



    /**
     * Receives results of launched billing flows: an OK with purchases processes each one, a user
     * cancel only logs, and anything else shows a retry dialog.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.i(TAG, "onPurchasesUpdated()");

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                purchases != null) {

            // More than one purchase can be delivered in one update, and each one is handled and
            // acknowledged separately.
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }

        } else if (billingResult.getResponseCode() ==
                BillingClient.BillingResponseCode.USER_CANCELED) {

            //The user cancelled the purchase flow.
            Log.i(TAG, "User cancelled the purchase flow.");

        } else {

            Log.w(TAG, "responseCode: "+billingResult.getResponseCode());

            // Shows the numeric response code to the user, for example "responseCode: 7" if Play
            // reports the item as already owned.
            customDialog.createDialog(R.string.message_error_try_again,
                    "responseCode: "+billingResult.getResponseCode(),
                    R.layout.dialog_attention);
        }
    }



    @Override
    public void onResume() {
        super.onResume();

        // A new SetAnalytics is created on every resume, and the instance is not kept.
        new SetAnalytics(this);
    }
}
