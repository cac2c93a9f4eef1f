/*
 * Wraps the Play Billing client for two subscription SKUs. Building it starts the connection; a
 * successful setup loads owned subscriptions, requests SKU details, and then tells the listener
 * that history is restored and billing is initialized. SKU details arrive later into a map that
 * launchBilling reads, so a purchase flow needs those details to have arrived first. Owned SKUs
 * collect in a set fed by the startup query and by purchase updates. Setup and purchase failures
 * both go to onBillingError with the response code and debug message.
 */
package com.evronia.photoeditor.billing;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener {

    public interface BuyListener {
        void onProductPurchased(@NonNull String productId, Purchase purchase);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, String errorMessage);

        void onBillingInitialized();
    }

    private final BillingClient billingClient;
    private final BuyListener buyListener;
    /**
     * Keyed by SKU id and filled only by the querySkuDetails callback, so it is empty until that
     * response arrives.
     */
    private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Holds every SKU seen in PURCHASED state. Nothing removes entries, so a SKU recorded by
     * onPurchasesUpdated still counts after a later setup.
     */
    private final Set<String> ownedSkus = new HashSet<>();

    public BillingManager(Activity activity, BuyListener buyListener) {
        this.buyListener = buyListener;
        // This object is the purchases listener, so purchase-flow results arrive at
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // The purchase query is synchronous, so ownedSkus is filled before the listener
            // callbacks run. The details query is asynchronous, so details may still be missing
            // when onBillingInitialized fires.
            loadOwnedPurchasesFromGoogle();
            querySkuDetails();
            buyListener.onPurchaseHistoryRestored();
            buyListener.onBillingInitialized();
        } else {
            // On failure onBillingInitialized is not called.
            buyListener.onBillingError(billingResult.getResponseCode(), billingResult.getDebugMessage());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    public void querySkuDetails() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Arrays.asList("premium", "promo"))
                .setType(BillingClient.SkuType.SUBS)
                .build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> list) {
                Timber.d("Sku details %s %s", billingResult.getResponseCode(), list);
                // The response code is only logged, so a failed query leaves any earlier map
                // entries in place.
                if (list == null) return;
                for (SkuDetails skuDetails : list) {
                    skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                }
            }
        });
    }

    /**
     * Returns null until details for this SKU have arrived, or if the query did not return that
     * SKU.
     */
    public SkuDetails getProductDetails(String sku) {
        return skuDetailsMap.get(sku);
    }

    public void launchBilling(Activity activity, String sku) {
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetailsMap.get(sku)).build());
    }

    public void loadOwnedPurchasesFromGoogle() {
        List<Purchase> purchases = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // Pending purchases are skipped. One purchase can list several SKUs, and all of
                // them are added.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) ownedSkus.addAll(purchase.getSkus());
            }
        }
    }

    public boolean isSubscribed(String sku) {
        return ownedSkus.contains(sku);
    }

    /**
     * True when any SKU is owned, for example "promo" alone.
     */
    public boolean isSubscribedSome() {
        return !ownedSkus.isEmpty();
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            buyListener.onBillingError(billingResult.getResponseCode(), billingResult.getDebugMessage());
        } else if (purchases != null) {
            for (Purchase purchase : purchases) {
                // Non-purchased states, such as pending, are neither recorded nor reported.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                // The acknowledgement result is ignored, and ownership is recorded whether or not
                // acknowledging succeeds.
                if (!purchase.isAcknowledged()) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(), new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        }
                    });
                }
                ownedSkus.addAll(purchase.getSkus());
                // Only the first SKU of the purchase reaches the listener, although all of them
                // were added to ownedSkus.
                buyListener.onProductPurchased(purchase.getSkus().get(0), purchase);
            }
        }
    }
}
