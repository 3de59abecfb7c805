/*
 * Purchase outcome callbacks; BillingActivity implements them and relays each one to a manager's
 * stored listener.
 */
package app.mpayments.android;

public interface PurchaseListener {
    void onPurchaseCanceled(PurchaseResponse purchaseResponse);
    void onPurchaseSuccess(PurchaseResponse purchaseResponse);
    void onPurchaseFailed(PurchaseResponse purchaseResponse);
    void onPurchasePending(PurchaseResponse purchaseResponse);
}
