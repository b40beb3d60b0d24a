/*
 * Receives either a purchase flow's error text or the id of the purchased product.
 */
package monetize;

/**
 * Listener of a purchase flow started through BillingManager.launchSubscriptionFlow.
 * onProductPurchased gets the first product id of each purchase BillingManager dispatches.
 */
public interface PurchaseFlowListener {
    void onError(String errorMessage);

    /**
     * Empty by default, so a listener only has to implement onError.
     */
    default void onProductPurchased(String productId) {
    }
}
