package app.monetize;

import android.app.Activity;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import app.prefs.AppUtils;

import java.util.Collections;
import java.util.List;

public class BillingManager {

    private static BillingManager instance;
    private final AppSettings helper;

    private final Activity activity;

    // Listeners
    private BaseOverlay setupCallback;
    private AppState productListener;
    private PurchaseListener purchaseListener;
    private SubscriptionListener subscriptionListener;

    private String productType;
    private i2.d_2 billingClient;

    private BillingManager(Activity activity) {
        this.activity = activity;
        instance = this;
        helper = new AppSettings(activity);
    }

    private final String tag = "ASSB";

    public static BillingManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new BillingManager(activity);
        }
        return instance;
    }

    private void startConnection() {
        billingClient.h(new i2.e_2() {
            @Override
            public void a(BillingResult billingResult) {
                if(billingResult.b() == 0 ) {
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
            public void b() {

            }
        });
    }

    private void processPurchases(List<Purchase> list) {
       for(final Purchase purchase : list){
           if(purchase.c() == 1){
               if(!purchase.g()) {

                   i2.a_2 ack = i2.a_2.b().b(purchase.e()).a();
                   billingClient.a(ack, new i2.b_2() {
                       @Override
                       public void a(BillingResult billingResult) {
                           if (billingResult.b() == 0) {
                               dispatchPurchase(purchase);
                               if(subscriptionListener != null){
                                   subscriptionListener.onPurchaseRestored(purchase);
                               }
                           }
                       }
                   });
               }else{
                   if(purchase.g()){
                       dispatchPurchase(purchase);
                   }
               }
           }
        }
    }

    public BillingManager initialize(){
        if (billingClient == null) {
            billingClient = i2.d_2.e(activity)
                    .b()
                    .c(new i2.h_2() {
                        @Override
                        public void a(BillingResult billingResult, List list) {
                            if (billingResult.b() == 0) {
                                if (list != null) {
                                    processPurchases(list);
                                }
                            }
                        }
                    })
                    .a();
        }
        if(!isReady()){
            startConnection();
        }
        return this;
    }

    public boolean isReady() {
        return billingClient != null && billingClient.c();
    }

    private void launchPurchaseFlow(final String productId, String itemType){

        if(!isReady()) {
            AppUtils.showToast("Billing or internet connection error.", activity);
            return;
        }

        if ((itemType.contentEquals("subs")) && !(billingClient.b("subscriptions").b() == 0)) {
            AppUtils.showToast("Sorry, subscription not supported.", activity);
            return;
        }

        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.a()
                .b(productId)
                .c(itemType)
                .a();

        QueryProductDetailsParams params = QueryProductDetailsParams.a()
                .b(Collections.singletonList(product))
                .a();

        billingClient.f(
                params,
                new i2.f_2() {
                    @Override
                    public void a(BillingResult billingResult, List list) {

                        if( billingResult.b() == 0 ) {

                            if(list == null|| list.isEmpty()) {
                                AppUtils.showToast("Item not found", activity);
                            }else{
                                ProductDetails productDetails = (ProductDetails) list.get(0);
                                BillingFlowParams flowParams;
                                if (itemType.contentEquals("subs")) {
                                    flowParams = BillingFlowParams.a()
                                            .b(Collections.singletonList(BillingFlowParams.ProductDetailsParams.a()
                                                    .c(productDetails)
                                                    .b(((ProductDetails.SubscriptionOfferDetails) productDetails.d().get(0)).a()) // Use the first available offer
                                                    .a()))
                                            .a();
                                }else{
                                    flowParams = BillingFlowParams.a()
                                            .b(Collections.singletonList(BillingFlowParams.ProductDetailsParams.a()
                                                    .c(productDetails)
                                                    .a()))
                                            .a();
                                }
                                billingClient.d(activity,flowParams);
                            }

                        }else{
                            AppUtils.showToast("Billing or internet connection error.", activity);
                        }
                    }
                }
        );
    }

    public void queryAllPurchases(){
        queryPurchases("inapp");
        queryPurchases("subs");
    }

    public BillingManager queryPurchases(String productType){

        if(!isReady()) {
            return this;
        }

        this.productType = productType;

        i2.i_2 params = i2.i_2.a().b(productType).a();

        billingClient.g(params, new i2.g_2() {
            @Override
            public void a(BillingResult billingResult, List list) {
                if (billingResult.b() == 0){

                        if (list != null && !list.isEmpty()) {

                            processPurchases(list);

                            // For subscription, dispatch all subscriptions
                            if(productType.contentEquals("subs") && subscriptionListener != null){
                                subscriptionListener.onPurchasesLoaded(list);
                            }

                        }else{

                            if(productType.contentEquals("inapp") && purchaseListener != null){
                                purchaseListener.onEmpty();
                            } else if( productType.contentEquals("subs") && subscriptionListener != null){
                                subscriptionListener.onEmpty();
                            }
                        }

                }else {
                    if (productType.contentEquals("inapp") && purchaseListener != null) {
                        purchaseListener.onError(billingResult.a());
                    } else if (productType.contentEquals("subs") && subscriptionListener != null) {
                        subscriptionListener.onError(billingResult.a());
                    }
                }
            }
        });

        return this;
    }

    private void dispatchPurchase(Purchase purchase){

        if(purchaseListener != null){
            purchaseListener.onPurchased(purchase);
        }

        if(subscriptionListener != null){
            subscriptionListener.onPurchased(purchase);
        }

        if(productListener != null){
            productListener.onProductPurchased((String) purchase.b().get(0));
        }
    }

    // Setters ---------------------------------------------------------------------------------------------------------

    public BillingManager setSetupCallback(BaseOverlay setupCallback) {
        this.setupCallback = setupCallback;
        return this;
    }

    public BillingManager setProductListener(AppState productListener) {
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
        productType = "subs";
        launchPurchaseFlow(productId, "subs");
    }
}
