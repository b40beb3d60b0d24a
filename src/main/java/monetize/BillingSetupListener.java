/*
 * Reports whether the billing connection came up or failed.
 */
package monetize;

/**
 * Result of BillingManager's connection to the billing service.
 */
public interface BillingSetupListener {
    void onSetupFinished();

    void onSetupFailed();
}
