// Stand-in for Google Play Billing (not served here): BillingClient, answering as for a user who has bought nothing.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Setup completes with OK, product and purchase queries find nothing, and a launched purchase
 * flow never completes. Results reach the listeners on the main thread. Purchases exist only when
 * a test puts them in with {@link #setTestPurchases}.
 */
public class BillingClient {

    private static final List<Purchase> testInAppPurchases = new ArrayList<>();
    private static final List<Purchase> testSubscriptions = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only: the purchases that queryPurchasesAsync reports for the product type
     * ("inapp" or "subs"). No app code calls this.
     */
    public static void setTestPurchases(String productType, List<Purchase> purchases) {
        List<Purchase> target = "subs".equals(productType) ? testSubscriptions : testInAppPurchases;
        synchronized (target) {
            target.clear();
            target.addAll(purchases);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                // Setup always succeeds here; the real client can report errors such as billing
                // unavailable.
                listener.onBillingSetupFinished(new BillingResult(0, ""));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Every feature is reported supported, whatever the argument; the real client can answer not
     * supported.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(0, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(new BillingResult(0, ""), new ArrayList<ProductDetails>());
            }
        });
    }

    /**
     * The flow is shown and left open: no purchase is made, so the PurchasesUpdatedListener is
     * never called.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Nothing is shown and the activity is unused; the real client opens Google Play's
        // purchase screen.
        return new BillingResult(0, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        List<Purchase> source = "subs".equals(params.getProductType()) ? testSubscriptions : testInAppPurchases;
        final List<Purchase> purchases;
        synchronized (source) {
            purchases = new ArrayList<>(source);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(0, ""), purchases);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(new BillingResult(0, ""));
            }
        });
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A missing listener is accepted here; the real builder throws.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
