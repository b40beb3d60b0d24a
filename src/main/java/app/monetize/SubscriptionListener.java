/*
 * Callbacks for subscription purchases, restored purchases, full query results, empty queries and
 * errors.
 */
package app.monetize;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface SubscriptionListener {
    void onPurchased(Purchase purchase);
    void onEmpty();
    void onError(String message);
    void onPurchasesLoaded(List<Purchase> allPurchases);
    void onPurchaseRestored(Purchase purchase);
}
