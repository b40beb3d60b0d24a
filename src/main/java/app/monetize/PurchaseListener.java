/*
 * Callbacks for in-app purchase results, empty queries and query errors.
 */
package app.monetize;

import com.android.billingclient.api.Purchase;

public interface PurchaseListener {
    public void onPurchased(Purchase purchase);
    public void onEmpty();
    public void onError(String message);
}
