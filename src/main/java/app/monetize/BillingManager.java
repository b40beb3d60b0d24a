/*
 * Wraps the Play Billing client as a single shared instance for one activity. initialize() builds
 * the client once and connects; setup success or failure is reported to the setup listener.
 * Purchases arrive from three sources: a purchase-flow update, queryPurchases or
 * queryAllPurchases, and acknowledgement callbacks. Each source goes through processPurchases,
 * which acknowledges new purchases and then fans them out to the purchase, subscription and
 * product listeners. Listeners are optional and are checked for null before each use, so callers
 * chain only the setters they need, and initialize must run before any query or flow.
 */
package app.monetize;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import app.prefs.AppUtils;
import monetize.BillingSetupListener;
import monetize.PurchaseFlowListener;

import java.util.Collections;
import java.util.List;

public class BillingManager {

    /**
     * Set both here and in the private constructor; once created, the same manager is returned for
     * every activity passed later.
     */
    private static BillingManager instance;
    private final AppSettings helper;

    private final Activity activity;

    // Listeners
    private BillingSetupListener setupCallback;
    private PurchaseFlowListener productListener;
    private PurchaseListener purchaseListener;
    private SubscriptionListener subscriptionListener;

    /**
     * Holds the last requested type; the query callback uses its own captured parameter rather
     * than this field.
     */
    private String productType;
    private BillingClient billingClient;

    private BillingManager(Activity activity) {
        this.activity = activity;
        instance = this;
        helper = new AppSettings(activity);
    }

    private final String tag = "ASSB";

    /**
     * The activity argument is used only on the first call; later calls return the existing
     * manager bound to the original activity.
     */
    public static BillingManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new BillingManager(activity);
        }
        return instance;
    }

    /**
     * Assumes initialize has already built billingClient.
     */
    private void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // 0 is BillingResponseCode.OK; any other code reports failure to the setup
                // listener.
                if(billingResult.getResponseCode() == 0 ) {
                    if (setupCallback != null) {
                        setupCallback.onSetupFinished();
                    }
                }else{
                    if (setupCallback != null) {
                        setupCallback.onSetupFailed();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Pending and other non-purchased states are skipped entirely, so listeners only ever hear
     * about completed purchases.
     */
    private void processPurchases(List<Purchase> list) {
       for(final Purchase purchase : list){
           // 1 is Purchase.PurchaseState.PURCHASED.
           if(purchase.getPurchaseState() == 1){
               if(!purchase.isAcknowledged()) {

                   // An unacknowledged purchase is dispatched only after the acknowledgement
                   // succeeds; if it fails, no listener is told and a later query will retry it.
                   AcknowledgePurchaseParams ack = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                   billingClient.acknowledgePurchase(ack, new AcknowledgePurchaseResponseListener() {
                       @Override
                       public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                           if (billingResult.getResponseCode() == 0) {
                               dispatchPurchase(purchase);
                               if(subscriptionListener != null){
                                   // Only purchases newly acknowledged here are reported as
                                   // restored; ones already acknowledged are dispatched without
                                   // this call.
                                   subscriptionListener.onPurchaseRestored(purchase);
                               }
                           }
                       }
                   });
               }else{
                   if(purchase.isAcknowledged()){
                       dispatchPurchase(purchase);
                   }
               }
           }
        }
    }

    /**
     * Safe to call repeatedly: the client is built once, and a connection is started only when it
     * is not already ready.
     */
    public BillingManager initialize(){
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity)
                    .enablePendingPurchases()
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult, List list) {
                            // Updates with a non-OK code, such as a cancelled flow, are dropped
                            // silently.
                            if (billingResult.getResponseCode() == 0) {
                                if (list != null) {
                                    processPurchases(list);
                                }
                            }
                        }
                    })
                    .build();
        }
        if(!isReady()){
            startConnection();
        }
        return this;
    }

    public boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Reports problems by toast instead of to listeners; success is seen only later, through
     * onPurchasesUpdated and processPurchases.
     */
    private void launchPurchaseFlow(final String productId, String itemType){

        if(!isReady()) {
            AppUtils.showToast("Billing or internet connection error.", activity);
            return;
        }

        // Subscriptions need the device to report the "subscriptions" feature as OK (code 0)
        // before any product query is made.
        if ((itemType.contentEquals("subs")) && !(billingClient.isFeatureSupported("subscriptions").getResponseCode() == 0)) {
            AppUtils.showToast("Sorry, subscription not supported.", activity);
            return;
        }

        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(itemType)
                .build();

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product))
                .build();

        billingClient.queryProductDetailsAsync(
                params,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List list) {

                        // An OK response with an empty list means the product ID is unknown for
                        // this type.
                        if( billingResult.getResponseCode() == 0 ) {

                            if(list == null|| list.isEmpty()) {
                                AppUtils.showToast("Item not found", activity);
                            }else{
                                // Only the first returned product is used, since exactly one was
                                // requested.
                                ProductDetails productDetails = (ProductDetails) list.get(0);
                                BillingFlowParams flowParams;
                                // Subscriptions require an offer token, so the first offer listed
                                // is used; in-app products need none.
                                if (itemType.contentEquals("subs")) {
                                    flowParams = BillingFlowParams.newBuilder()
                                            .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(productDetails)
                                                    .setOfferToken(((ProductDetails.SubscriptionOfferDetails) productDetails.getSubscriptionOfferDetails().get(0)).getOfferToken()) // Use the first available offer
                                                    .build()))
                                            .build();
                                }else{
                                    flowParams = BillingFlowParams.newBuilder()
                                            .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(productDetails)
                                                    .build()))
                                            .build();
                                }
                                billingClient.launchBillingFlow(activity,flowParams);
                            }

                        }else{
                            AppUtils.showToast("Billing or internet connection error.", activity);
                        }
                    }
                }
        );
    }

    /**
     * Starts two independent async queries; their callbacks may arrive in either order and can
     * fire the listeners twice.
     */
    public void queryAllPurchases(){
        queryPurchases("inapp");
        queryPurchases("subs");
    }

    public BillingManager queryPurchases(String productType){

        // When not connected it returns quietly with no listener callback, so callers should check
        // isReady or wait for setup to finish.
        if(!isReady()) {
            return this;
        }

        this.productType = productType;

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(productType).build();

        // The callback uses the captured productType parameter, so concurrent "inapp" and "subs"
        // queries each report to the matching listener.
        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
                if (billingResult.getResponseCode() == 0){

                        if (list != null && !list.isEmpty()) {

                            processPurchases(list);

                            // For subscription, dispatch all subscriptions
                            if(productType.contentEquals("subs") && subscriptionListener != null){
                                // Subscription listeners get the full list after processPurchases
                                // has started acknowledging; acknowledgement results arrive later,
                                // asynchronously.
                                subscriptionListener.onPurchasesLoaded(list);
                            }

                        }else{

                            // An empty or null result is reported as onEmpty to the listener
                            // matching the queried type only.
                            if(productType.contentEquals("inapp") && purchaseListener != null){
                                purchaseListener.onEmpty();
                            } else if( productType.contentEquals("subs") && subscriptionListener != null){
                                subscriptionListener.onEmpty();
                            }
                        }

                }else {
                    if (productType.contentEquals("inapp") && purchaseListener != null) {
                        purchaseListener.onError(billingResult.getDebugMessage());
                    } else if (productType.contentEquals("subs") && subscriptionListener != null) {
                        subscriptionListener.onError(billingResult.getDebugMessage());
                    }
                }
            }
        });

        return this;
    }

    /**
     * One purchase reaches every registered listener; the product listener receives only the first
     * product ID in the purchase.
     */
    private void dispatchPurchase(Purchase purchase){

        if(purchaseListener != null){
            purchaseListener.onPurchased(purchase);
        }

        if(subscriptionListener != null){
            subscriptionListener.onPurchased(purchase);
        }

        if(productListener != null){
            productListener.onProductPurchased((String) purchase.getProducts().get(0));
        }
    }

    // Setters ---------------------------------------------------------------------------------------------------------

    public BillingManager setSetupCallback(BillingSetupListener setupCallback) {
        this.setupCallback = setupCallback;
        return this;
    }

    public BillingManager setProductListener(PurchaseFlowListener productListener) {
        this.productListener = productListener;
        return this;
    }

    public BillingManager setPurchaseListener(PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
        return this;
    }

    public BillingManager setSubscriptionListener(SubscriptionListener subscriptionListener) {
        this.subscriptionListener = subscriptionListener;
        return this;
    }

    public void launchSubscriptionFlow(String productId){
        // Records "subs" as the current type before starting the flow.
        productType = "subs";
        launchPurchaseFlow(productId, "subs");
    }
}
