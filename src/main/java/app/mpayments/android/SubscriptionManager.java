/*
 * Static entry points for subscriptions that follow the same pattern as PurchaseManager. The
 * start, stop and pending-check methods each launch BillingActivity in a new task with a flow
 * code, and results come back through the purchase and unsubscribe listeners held in static fields
 * here. BillingActivity routes every flow code other than the one-time, pending-purchase and
 * offline codes to these listeners. The pending-check launch runs only after
 * pendingTransactionHandlingEnabled has been set to false.
 */
package app.mpayments.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import c.mpayments.android.flow.OneTimePaymentFlow;
import com.zentarel.android.util.Logger;

public class SubscriptionManager {
    public static final int SERVICE_AVAILABLE = 0x00;
    public static final int SIM_CARD_NOT_PRESENT = 0x01;
    public static final int IS_IN_AIRPLANE_MODE = 0x02;
    public static final int INTERNET_NOT_AVAILABLE = 0x03;
    public static final int MCC_AND_MNC_NOT_AVAILABLE = 0x04;
    public static final int SERVICE_DOES_NOT_EXIST = 0x05;
    public static final int SERVICE_DISABLED = 0x06;
    public static final int SERVICE_UNAVAILABLE = 0x07;
    public static final int COUNTRY_NOT_SUPPORTED = 0x08;
    /**
     * -1 lies outside the 0x00 to 0x08 range that checkServiceAvailability names.
     */
    public static final int REASON_UNKNOWN = -0x01;


    /**
     * These values start at 1000, apart from the availability status range.
     */
    public static final int ALREADY_UNSUBSCRIBED = 1000;
    public static final int SMS_COULD_NOT_BE_SENT = 1001;

    private static PurchaseListener purchaseListener = null;
    private static UnsubscribeListener unsubscribeListener = null;
    private static boolean pendingTransactionHandlingEnabled = true;

    /**
     * As in PurchaseManager, the new-task flag lets a non-activity context start the activity.
     */
    public static void startSubscription(PurchaseRequest purchaseRequest, Context context) {
        Intent billingIntent = new Intent(context, BillingActivity.class);
        billingIntent.putExtra(BillingActivity.PURCHASE_REQUEST_KEY, purchaseRequest);
        billingIntent.putExtra(BillingActivity.PURCHASE_FLOW_KEY, BillingActivity.FLOW_SUBSCRIBE);
        billingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(billingIntent);
    }

    /**
     * Launches the unsubscribe flow; its outcome reaches the attached UnsubscribeListener, not the
     * PurchaseListener.
     */
    public static void stopSubscription(PurchaseRequest purchaseRequest, Context context) {
        Intent billingIntent = new Intent(context, BillingActivity.class);
        billingIntent.putExtra(BillingActivity.PURCHASE_REQUEST_KEY, purchaseRequest);
        billingIntent.putExtra(BillingActivity.PURCHASE_FLOW_KEY, BillingActivity.FLOW_UNSUBSCRIBE);
        billingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(billingIntent);
    }

    /**
     * Starts the billing activity to check pending subscription transactions.
     *
     * ATTENTION!!
     * This call takes effect only if SubscriptionManager.setPendingTransactionHandlingEnabled(false) was previously called.
     *
     * @param context where the check should start
     */
    public static void checkPendingTransaction(Context context) {
        // With handling enabled, which is the default, the call only logs a warning and starts
        // nothing.
        if (SubscriptionManager.pendingTransactionHandlingEnabled) {
            Log.w("mpayments-android", "SubscriptionManager.checkPendingTransaction() has effect only if SubscriptionManager.setPendingTransactionHandlingEnabled(false) was previously called.");
            return;
        }
        Intent billingIntent = new Intent(context, BillingActivity.class);
        // No request extra is added, because BillingActivity returns from the pending-subscription
        // branch before starting the flow.
        billingIntent.putExtra(BillingActivity.PURCHASE_FLOW_KEY, BillingActivity.FLOW_CHECK_PENDING_SUBSCRIPTION);
        billingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(billingIntent);
    }

    /**
     * Returns the service availability status: SERVICE_AVAILABLE, SIM_CARD_NOT_PRESENT, IS_IN_AIRPLANE_MODE,
     * INTERNET_NOT_AVAILABLE etc...
     */
    public static int checkServiceAvailability(String clientId, Context context) {
        // Runs on the calling thread, and the switch only names the status for the log. Codes 0x09
        // and 0x0a, which PurchaseManager names, log "UNKNOWN" here but are still returned.
        int status = new SubscriptionStatusChecker(clientId, context).check();

        String serviceAvailability;
        switch (status) {
            case SubscriptionManager.SERVICE_AVAILABLE:
                serviceAvailability = "SERVICE_AVAILABLE";
                break;
            case SubscriptionManager.SIM_CARD_NOT_PRESENT:
                serviceAvailability = "SIM_CARD_NOT_PRESENT";
                break;
            case SubscriptionManager.IS_IN_AIRPLANE_MODE:
                serviceAvailability = "IS_IN_AIRPLANE_MODE";
                break;
            case SubscriptionManager.INTERNET_NOT_AVAILABLE:
                serviceAvailability = "INTERNET_NOT_AVAILABLE";
                break;
            case SubscriptionManager.MCC_AND_MNC_NOT_AVAILABLE:
                serviceAvailability = "MCC_AND_MNC_NOT_AVAILABLE";
                break;
            case SubscriptionManager.SERVICE_DOES_NOT_EXIST:
                serviceAvailability = "SERVICE_DOES_NOT_EXIST";
                break;
            case SubscriptionManager.SERVICE_DISABLED:
                serviceAvailability = "SERVICE_DISABLED";
                break;
            case SubscriptionManager.SERVICE_UNAVAILABLE:
                serviceAvailability = "SERVICE_UNAVAILABLE";
                break;
            case SubscriptionManager.COUNTRY_NOT_SUPPORTED:
                serviceAvailability = "COUNTRY_NOT_SUPPORTED";
                break;
            default:
                serviceAvailability = "UNKNOWN";
                break;
        }

        Logger.logDebug("Service availability status is: " + serviceAvailability);

        return status;
    }

    public static void checkServiceAvailabilityAsync(String clientId, Context context, ServiceAvailabilityListener listener) {
        // Starts a new thread per call; the status goes to the listener.
        new Thread(new SubscriptionStatusTask(clientId, context, listener)).start();
    }

    public static void attachPurchaseListener(PurchaseListener purchaseListener) {
        SubscriptionManager.purchaseListener = purchaseListener;
    }

    public static PurchaseListener getPurchaseListener() {
        return purchaseListener;
    }

    /**
     * One slot: a later call replaces the earlier listener, and null detaches it.
     */
    public static void attachUnsubscribeListener(UnsubscribeListener unsubscribeListener) {
        SubscriptionManager.unsubscribeListener = unsubscribeListener;
    }

    public static UnsubscribeListener getUnsubscribeListener() {
        return unsubscribeListener;
    }

    /**
     * Checks through OneTimePaymentFlow, the same way PurchaseManager does.
     */
    public static boolean hasPendingTransactions(Context context) {
        return OneTimePaymentFlow.hasPendingTransactions(context);
    }

    public static boolean isPendingTransactionHandlingEnabled() {
        return SubscriptionManager.pendingTransactionHandlingEnabled;
    }

    /**
     * Set this to false in order to check for pending transactions manually via checkPendingTransaction().
     */
    public static void setPendingTransactionHandlingEnabled(boolean pendingTransactionHandlingEnabled) {
        SubscriptionManager.pendingTransactionHandlingEnabled = pendingTransactionHandlingEnabled;
    }


    /**
     * Static, and separate from PurchaseRequest's own info field.
     */
    private static String info = null;

    /***
     * Get the stored info string
     */
    public static String getInfo() {
        return SubscriptionManager.info;
    }

    /***
     * Sets an arbitrary string.
     */
    public static void setInfo(String info) {
        SubscriptionManager.info = info;
    }

}
