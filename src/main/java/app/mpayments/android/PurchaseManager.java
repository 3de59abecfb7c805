/*
 * Static entry points for one-time purchases. Each start method builds an explicit intent for
 * BillingActivity with a flow code and, for a purchase, the parcelled PurchaseRequest, then
 * launches it in a new task. The attached PurchaseListener lives in a static field that
 * BillingActivity reads when a flow ends, so one listener serves the whole process and attaching
 * replaces the old one. Availability checks run a PurchaseStatusChecker, either on the calling
 * thread or on a new thread that reports to a ServiceAvailabilityListener.
 */
package app.mpayments.android;

import android.content.Context;
import android.content.Intent;

import c.mpayments.android.flow.OneTimePaymentFlow;
import c.mpayments.android.check.ConnectivityChecker;
import com.zentarel.android.util.Logger;
import com.zentarel.android.util.ResourceLoader;

public class PurchaseManager {
    /**
     * One process-wide slot; while it is null, BillingActivity drops purchase results.
     */
    private static PurchaseListener purchaseListener = null;
    /**
     * Defaults to true; this class only stores and returns it.
     */
    private static boolean pendingTransactionHandlingEnabled = true;

    /**
     * Starts the purchase activity flow.
     *
     * @param purchaseRequest   our PurchaseRequest object
     * @param context           where the billing should start
     */
    public static void startPurchase(PurchaseRequest purchaseRequest, Context context) {
        Intent billingIntent = new Intent(context, BillingActivity.class);
        billingIntent.putExtra(BillingActivity.PURCHASE_REQUEST_KEY, purchaseRequest);

        // Decision table: connected gives the online flow; offline with offline mode enabled gives
        // the offline flow; offline without it still gives the online flow. isOfflineModeEnabled
        // reads a static value, so the last setOfflineModeEnabled call on any request decides.
        if (new ConnectivityChecker(context).isConnected()) {
            billingIntent.putExtra(BillingActivity.PURCHASE_FLOW_KEY, BillingActivity.FLOW_ONE_TIME_PAYMENT);
        } else {
            if (purchaseRequest.isOfflineModeEnabled())
                billingIntent.putExtra(BillingActivity.PURCHASE_FLOW_KEY, BillingActivity.FLOW_OFFLINE_ONE_TIME_PAYMENT);
            else
                billingIntent.putExtra(BillingActivity.PURCHASE_FLOW_KEY, BillingActivity.FLOW_ONE_TIME_PAYMENT);
        }

        // Required when the context is not an activity, such as an application or service context,
        // which cannot start an activity outside a new task.
        billingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(billingIntent);
    }

    /**
     * Starts the billing activity to check pending purchase transactions.
     *
     * @param context   where the billing should start
     */
    public static void checkPendingTransaction(Context context, String languageCode) {
        // BillingActivity.updateLocalizationResources reads this value. Passing null clears it, so
        // the language falls back to the operator's country and then to the device locale.
        ResourceLoader.cachedLocale = languageCode;
        Intent billingIntent = new Intent(context, BillingActivity.class);
        // No request extra is added, because the pending-purchase branch in BillingActivity
        // returns before a request would be used. This launch does not consult
        // pendingTransactionHandlingEnabled.
        billingIntent.putExtra(BillingActivity.PURCHASE_FLOW_KEY, BillingActivity.FLOW_CHECK_PENDING_PURCHASE);
        billingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(billingIntent);
    }

    /**
     * Overload that clears any cached language code before starting the check.
     */
    public static void checkPendingTransaction(Context context) {
        checkPendingTransaction(context, null);
    }

    /**
     * Status codes returned by checkServiceAvailability; the first nine, 0x00 to 0x08, have the
     * same names and values as SubscriptionManager's codes.
     */
    public static final int SERVICE_AVAILABLE = 0x00;
    public static final int SIM_CARD_NOT_PRESENT = 0x01;
    public static final int IS_IN_AIRPLANE_MODE = 0x02;
    public static final int INTERNET_NOT_AVAILABLE = 0x03;
    public static final int MCC_AND_MNC_NOT_AVAILABLE = 0x04;
    public static final int SERVICE_DOES_NOT_EXIST = 0x05;
    public static final int SERVICE_DISABLED = 0x06;
    public static final int SERVICE_UNAVAILABLE = 0x07;
    public static final int COUNTRY_NOT_SUPPORTED = 0x08;
    public static final int UNSUPPORTED_MNO = 0x09;
    public static final int NETWORK_ON_MAIN_THREAD = 0x0a;

    /**
     * Returns the service availability status: SERVICE_AVAILABLE, SIM_CARD_NOT_PRESENT, IS_IN_AIRPLANE_MODE,
     * INTERNET_NOT_AVAILABLE etc...
     * synchronous call
     *
     * @return int of the checked status
     */
    public static int checkServiceAvailability(String clientId, Context context) {
        // The check runs on the calling thread. The switch only picks a name for the log, and the
        // raw status is returned unchanged, so a code outside 0x00 to 0x0a logs "UNKNOWN" but
        // still reaches the caller.
        int status = new PurchaseStatusChecker(clientId, context).check();
        String serviceAvailability;
        switch (status) {
            case PurchaseManager.SERVICE_AVAILABLE:
                serviceAvailability = "SERVICE_AVAILABLE";
                break;
            case PurchaseManager.SIM_CARD_NOT_PRESENT:
                serviceAvailability = "SIM_CARD_NOT_PRESENT";
                break;
            case PurchaseManager.IS_IN_AIRPLANE_MODE:
                serviceAvailability = "IS_IN_AIRPLANE_MODE";
                break;
            case PurchaseManager.INTERNET_NOT_AVAILABLE:
                serviceAvailability = "INTERNET_NOT_AVAILABLE";
                break;
            case PurchaseManager.MCC_AND_MNC_NOT_AVAILABLE:
                serviceAvailability = "MCC_AND_MNC_NOT_AVAILABLE";
                break;
            case PurchaseManager.SERVICE_DOES_NOT_EXIST:
                serviceAvailability = "SERVICE_DOES_NOT_EXIST";
                break;
            case PurchaseManager.SERVICE_DISABLED:
                serviceAvailability = "SERVICE_DISABLED";
                break;
            case PurchaseManager.SERVICE_UNAVAILABLE:
                serviceAvailability = "SERVICE_UNAVAILABLE";
                break;
            case PurchaseManager.COUNTRY_NOT_SUPPORTED:
                serviceAvailability = "COUNTRY_NOT_SUPPORTED";
                break;
            case PurchaseManager.UNSUPPORTED_MNO:
                serviceAvailability = "UNSUPPORTED_MNO";
                break;
            case PurchaseManager.NETWORK_ON_MAIN_THREAD:
                serviceAvailability = "NETWORK_ON_MAIN_THREAD";
                break;
            default:
                serviceAvailability = "UNKNOWN";
                break;
        }
        Logger.logDebug("Service availability status is: " + serviceAvailability);
        return status;
    }

    /***
     * Checks the service availability status on a background thread and reports it to the listener.
     */
    public static void checkServiceAvailabilityAsync(String clientId, Context context, ServiceAvailabilityListener listener) {
        // Each call starts a new thread, and the status is delivered through the listener rather
        // than returned.
        new Thread(new ServiceStatusTask(clientId, context, listener)).start();
    }

    /***
     * Sets the PurchaseListener
     */
    public static void attachPurchaseListener(PurchaseListener purchaseListener) {
        // Replaces any earlier listener; passing null detaches it.
        PurchaseManager.purchaseListener = purchaseListener;
    }

    /**
     * The getter of the attached PurchaseListener
     */
    public static PurchaseListener getPurchaseListener() {
        return purchaseListener;
    }

    /**
     * Returns whether there are pending purchase transactions.
     */
    public static boolean hasPendingTransactions(Context context) {
        return OneTimePaymentFlow.hasPendingTransactions(context);
    }

    /**
     * Returns whether pending transactions are handled automatically.
     */
    public static boolean isPendingTransactionHandlingEnabled() {
        return pendingTransactionHandlingEnabled;
    }

    /**
     * Set this to false in order to check for pending transactions manually via checkPendingTransaction().
     */
    public static void setPendingTransactionHandlingEnabled(boolean pendingTransactionHandlingEnabled) {
        PurchaseManager.pendingTransactionHandlingEnabled = pendingTransactionHandlingEnabled;
    }
}
