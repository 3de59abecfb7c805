/*
 * Unsubscribe outcome callbacks, relayed by BillingActivity to SubscriptionManager's stored
 * listener.
 */
package app.mpayments.android;

public interface UnsubscribeListener {
    void onUnsubscribeSuccess();
    void onUnsubscribeCanceled();
    void onUnsubscribeFailed(int reason);
}
