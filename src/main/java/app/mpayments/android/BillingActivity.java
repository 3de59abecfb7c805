/*
 * Hosts one payment flow per launch: onCreate reads the flow code and the optional PurchaseRequest
 * from the launching intent, builds the matching flow object, registers itself as that flow's
 * listener and starts it. Lifecycle events are forwarded to the flow. Across a configuration
 * change, the same flow object is handed back through onRetainNonConfigurationInstance and
 * re-attached in onCreate. When the flow reports a final result, the activity disposes the flow,
 * finishes, and relays the result to the listener stored statically in PurchaseManager or
 * SubscriptionManager, chosen by the same intent flow code. Before most flows it also schedules a
 * background refresh of localized resources if the stored timestamp for the language is at least
 * 24 hours old.
 */
package app.mpayments.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import c.mpayments.android.flow.OfflinePaymentFlow;
import c.mpayments.android.flow.OneTimePaymentFlow;
import c.mpayments.android.flow.PaymentFlow;
import c.mpayments.android.flow.SubscriptionFlow;
import c.mpayments.android.flow.UnsubscribeFlow;
import com.zentarel.android.util.CountryCodes;
import com.zentarel.android.util.Logger;
import com.zentarel.android.util.NetworkOperatorInfo;
import com.zentarel.android.util.ResourceLoader;

import java.util.Date;

public class BillingActivity extends Activity implements PurchaseListener, UnsubscribeListener {
    public static final String TAG = "BillingActivity";

    /**
     * Intent extra keys: the managers put the request and the flow code under them, and onCreate
     * and every result callback read the flow code back.
     */
    public static final String PURCHASE_REQUEST_KEY = "c.mpayments.android.PURCHASE_REQUEST";
    public static final String PURCHASE_FLOW_KEY = "c.mpayments.android.PURCHASE_FLOW";

    /**
     * The code here compares flow codes only for equality in switch statements, never as bit
     * masks.
     */
    public static final int FLOW_ONE_TIME_PAYMENT = 0x01;
    public static final int FLOW_OFFLINE_ONE_TIME_PAYMENT = 0x02;
    public static final int FLOW_CHECK_PENDING_PURCHASE = 0x04;
    public static final int FLOW_CHECK_PENDING_SUBSCRIPTION = 0x08;
    public static final int FLOW_SUBSCRIBE = 0x0f;
    public static final int FLOW_UNSUBSCRIBE = 0x20;

    private static final int RETRY_LIMIT = 5;
    private static final int CONNECT_TIMEOUT_MS = 2000;

    public static String mcc = null;
    public static String mnc = null;

    /**
     * The single flow this activity drives. It is set in onCreate, either newly built or recovered
     * from the previous instance, and every result callback except onPurchasePending disposes it.
     */
    private PaymentFlow activeFlow = null;

    String localizationPath = "/localization/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logDebug("BillingActivity.onCreate()");

        super.onCreate(savedInstanceState);

        // Keeps the display on while this window is visible, so the screen does not sleep in the
        // middle of a payment.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A non-null value is the flow returned by onRetainNonConfigurationInstance in the
        // instance torn down for a configuration change, so the flow keeps its state instead of
        // restarting.
        if (getLastNonConfigurationInstance() != null) {
            activeFlow = (PaymentFlow) getLastNonConfigurationInstance();

            // The old activity was registered as the listener, so each flow type is pointed at
            // this new instance before attachActivity hands over the activity reference.
            if (activeFlow instanceof OneTimePaymentFlow)
                ((OneTimePaymentFlow) activeFlow).setPurchaseListener(this);
            if (activeFlow instanceof SubscriptionFlow)
                ((SubscriptionFlow) activeFlow).setPurchaseListener(this);
            if (activeFlow instanceof UnsubscribeFlow)
                ((UnsubscribeFlow) activeFlow).setUnsubscribeListener(this);

            activeFlow.attachActivity(this);
        } else {
            // getIntExtra yields -1 when the extra is absent. The pending-check intents carry no
            // request extra, so purchaseRequest is null for them.
            int flowType = getIntent().getIntExtra(PURCHASE_FLOW_KEY, -1);
            PurchaseRequest purchaseRequest = getIntent().getParcelableExtra(PURCHASE_REQUEST_KEY);

            switch (flowType) {
                case FLOW_ONE_TIME_PAYMENT:
                    Logger.logDebugWithTag("Flow - FLOW_ONE_TIME_PAYMENT", "BillingActivity");
                    // The localization refresh is scheduled before the flow is built; the offline
                    // case below skips it.
                    updateLocalizationResources();
                    activeFlow = new OneTimePaymentFlow(this);
                    ((OneTimePaymentFlow) activeFlow).setPurchaseListener(this);
                    break;
                case FLOW_OFFLINE_ONE_TIME_PAYMENT:
                    Logger.logDebugWithTag("Flow - FLOW_OFFLINE_ONE_TIME_PAYMENT", "BillingActivity");
                    activeFlow = new OfflinePaymentFlow(this);
                    ((OfflinePaymentFlow) activeFlow).setPurchaseListener(this);
                    break;
                // Reached from PurchaseManager.checkPendingTransaction. The flow exists only to
                // run checkPendingTransaction, so the null request from the intent is never passed
                // to start.
                case FLOW_CHECK_PENDING_PURCHASE:
                    Logger.logDebugWithTag("Flow - FLOW_CHECK_PENDING_PURCHASE_TRANSACTION", "BillingActivity");
                    updateLocalizationResources();
                    activeFlow = new OneTimePaymentFlow(this);
                    ((OneTimePaymentFlow) activeFlow).setPurchaseListener(this);
                    ((OneTimePaymentFlow) activeFlow).checkPendingTransaction();
                    return;//the flow is not started for a pending check
                // Same as the pending purchase case, but with a SubscriptionFlow, and reached from
                // SubscriptionManager.checkPendingTransaction.
                case FLOW_CHECK_PENDING_SUBSCRIPTION:
                    Logger.logDebugWithTag("Flow - FLOW_CHECK_PENDING_SUBSCRIPTION_TRANSACTION", "BillingActivity");
                    updateLocalizationResources();
                    activeFlow = new SubscriptionFlow(this);
                    ((SubscriptionFlow) activeFlow).setPurchaseListener(this);
                    ((SubscriptionFlow) activeFlow).checkPendingTransaction();
                    return;//the flow is not started for a pending check
                case FLOW_SUBSCRIBE:
                    Logger.logDebugWithTag("Flow - FLOW_SUBSCRIBE", "BillingActivity");
                    updateLocalizationResources();
                    activeFlow = new SubscriptionFlow(this);
                    ((SubscriptionFlow) activeFlow).setPurchaseListener(this);
                    break;
                case FLOW_UNSUBSCRIBE:
                    Logger.logDebugWithTag("Flow - FLOW_UNSUBSCRIBE", "BillingActivity");
                    updateLocalizationResources();
                    activeFlow = new UnsubscribeFlow(this);
                    ((UnsubscribeFlow) activeFlow).setUnsubscribeListener(this);
                    break;
            }

            // Only the four starting cases reach this line, and the flow receives the request
            // unpacked from the intent.
            activeFlow.start(purchaseRequest);
        }
    }

    @Override
    protected void onPause() {
        Logger.logDebug("BillingActivity.onPause()");

        if (activeFlow != null)
            activeFlow.onActivityPause(this);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Logger.logDebug("BillingActivity.onDestroy()");

        // The flow is told about every destroy, including one caused by a configuration change,
        // after which the same flow object is re-attached to the new instance.
        if (activeFlow != null)
            activeFlow.onActivityDestroy(this);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Logger.logDebug("BillingActivity.onResume()");

        if (activeFlow != null)
            activeFlow.onActivityResume(this);

        super.onResume();
    }

    /**
     * Saves the instance of flow into onRetainNonConfigurationInstance() so it can be reused on screen orientation change
     * without the need to create new instances.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        Logger.logDebug("BillingActivity.onRetainNonConfigurationInstance()");

        // Whatever is returned here is what getLastNonConfigurationInstance yields in the next
        // onCreate; returning null would make the new instance build a fresh flow from the intent.
        return activeFlow;
    }

    /**
     * We do nothing, since we also reuse the instance of a flow on screen orientation changes. The instance is restored
     * in the onCreate(Bundle) method.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.logDebugWithTag("onConfigurationChanged called", TAG);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Picks a language key and, when its stored timestamp is at least a day old, starts a
     * ResourceUpdateTask on a new thread; it returns at once, so onCreate is not held up by the
     * update.
     */
    private void updateLocalizationResources() {
        // Called first so that getMcc below reads from an initialized NetworkOperatorInfo.
        NetworkOperatorInfo.init(this);

        // Fallback order: the locale cached by setLanguageCode or checkPendingTransaction, then
        // the country mapped from the operator's MCC, then the device locale's country.
        String language = ResourceLoader.cachedLocale;
        if (TextUtils.isEmpty(language))
            language = CountryCodes.countryForMcc(Integer.parseInt(NetworkOperatorInfo.getMcc()));

        if (TextUtils.isEmpty(language)) {
            language = getResources().getConfiguration().locale.getCountry();
        }

        SharedPreferences settings = getSharedPreferences("c.mpayments.android.updated_resources", MODE_PRIVATE);
        // Keys are per language, for example "DE" gives "resources-DE" and
        // "resources-timestamp-DE".
        String resKey = "resources-" + language;
        String lastUpdateKey = "resources-timestamp-" + language;
        // A missing timestamp defaults to 0, so the first call for a language always schedules an
        // update.
        long lastUpdateTimestamp = settings.getLong(lastUpdateKey, 0);
        long currentTimestamp = System.currentTimeMillis();

        long timeDifference = currentTimestamp - lastUpdateTimestamp; // is in milliseconds

        int updatePeriod = 86400000; /*24h*/

        // Example: a last update 10 hours ago gives 36,000,000 ms, below 86,400,000, so only the
        // log line runs; 25 hours ago gives 90,000,000 and an update thread starts.
        if (timeDifference >= updatePeriod) {
            // The task receives the preferences and both keys for this language.
            new Thread(new ResourceUpdateTask(this, language, settings, resKey, lastUpdateKey)).start();
        } else {
            Logger.logDebugWithTag("Resources for locale: '" + language + "' don't need to be updated. Last update performed on: " + new Date(lastUpdateTimestamp).toString(), TAG);
        }

    }

    /**
     * Disposes the flow and finishes before relaying. finish only schedules the close, so the code
     * below still runs. The outward listener is chosen by the flow code from the intent.
     */
    @Override
    public void onPurchaseCanceled(PurchaseResponse purchaseResponse) {
        Logger.logDebug("BillingActivity.onPurchaseCanceled()");

        activeFlow.dispose();
        finish();

        int flowType = getIntent().getIntExtra(PURCHASE_FLOW_KEY, -1);

        PurchaseListener purchaseListener = null;

        // One-time, pending-purchase and offline codes go to PurchaseManager; every other code,
        // including subscribe, pending-subscription and -1, goes to SubscriptionManager.
        switch (flowType) {
            case BillingActivity.FLOW_ONE_TIME_PAYMENT:
            case BillingActivity.FLOW_CHECK_PENDING_PURCHASE:
            case BillingActivity.FLOW_OFFLINE_ONE_TIME_PAYMENT:
                purchaseListener = PurchaseManager.getPurchaseListener();
                break;
            default:
                purchaseListener = SubscriptionManager.getPurchaseListener();
                break;
        }

        // With no listener attached, the result is dropped.
        if (purchaseListener != null)
            purchaseListener.onPurchaseCanceled(purchaseResponse);
    }

    /**
     * Same dispose, finish and routing sequence as onPurchaseCanceled, forwarding a success.
     */
    @Override
    public void onPurchaseSuccess(PurchaseResponse purchaseResponse) {
        Logger.logDebug("BillingActivity.onPurchaseSuccess()");

        activeFlow.dispose();
        finish();

        int flowType = getIntent().getIntExtra(PURCHASE_FLOW_KEY, -1);

        PurchaseListener purchaseListener = null;

        switch (flowType) {
            case BillingActivity.FLOW_ONE_TIME_PAYMENT:
            case BillingActivity.FLOW_CHECK_PENDING_PURCHASE:
            case BillingActivity.FLOW_OFFLINE_ONE_TIME_PAYMENT:
                purchaseListener = PurchaseManager.getPurchaseListener();
                break;
            default:
                purchaseListener = SubscriptionManager.getPurchaseListener();
                break;
        }

        if (purchaseListener != null)
            purchaseListener.onPurchaseSuccess(purchaseResponse);
    }

    /**
     * Same dispose, finish and routing sequence as onPurchaseCanceled, forwarding a failure.
     */
    @Override
    public void onPurchaseFailed(PurchaseResponse purchaseResponse) {
        Logger.logDebug("BillingActivity.onPurchaseFailed()");

        activeFlow.dispose();
        finish();

        int flowType = getIntent().getIntExtra(PURCHASE_FLOW_KEY, -1);

        PurchaseListener purchaseListener = null;

        switch (flowType) {
            case BillingActivity.FLOW_ONE_TIME_PAYMENT:
            case BillingActivity.FLOW_CHECK_PENDING_PURCHASE:
            case BillingActivity.FLOW_OFFLINE_ONE_TIME_PAYMENT:
                purchaseListener = PurchaseManager.getPurchaseListener();
                break;
            default:
                purchaseListener = SubscriptionManager.getPurchaseListener();
                break;
        }

        if (purchaseListener != null)
            purchaseListener.onPurchaseFailed(purchaseResponse);
    }

    /**
     * Unlike the other purchase callbacks, this leaves the flow running and the activity open; it
     * only relays the pending state, using the same routing.
     */
    @Override
    public void onPurchasePending(PurchaseResponse purchaseResponse) {
        Logger.logDebug("BillingActivity.onPurchasePending()");

        int flowType = getIntent().getIntExtra(PURCHASE_FLOW_KEY, -1);

        PurchaseListener purchaseListener = null;

        switch (flowType) {
            case BillingActivity.FLOW_ONE_TIME_PAYMENT:
            case BillingActivity.FLOW_CHECK_PENDING_PURCHASE:
            case BillingActivity.FLOW_OFFLINE_ONE_TIME_PAYMENT:
                purchaseListener = PurchaseManager.getPurchaseListener();
                break;
            default:
                purchaseListener = SubscriptionManager.getPurchaseListener();
                break;
        }

        if (purchaseListener != null)
            purchaseListener.onPurchasePending(purchaseResponse);
    }

    /**
     * Unsubscribe results always go to SubscriptionManager's unsubscribe listener after the flow
     * is disposed and the activity finished; nothing is relayed if none is attached.
     */
    @Override
    public void onUnsubscribeSuccess() {
        Logger.logDebug("BillingActivity.onUnsubscribeSuccess()");

        activeFlow.dispose();
        finish();

        if (SubscriptionManager.getUnsubscribeListener() != null)
            SubscriptionManager.getUnsubscribeListener().onUnsubscribeSuccess();
    }

    @Override
    public void onUnsubscribeCanceled() {
        Logger.logDebug("BillingActivity.onUnsubscribeCanceled()");

        activeFlow.dispose();
        finish();

        if (SubscriptionManager.getUnsubscribeListener() != null)
            SubscriptionManager.getUnsubscribeListener().onUnsubscribeCanceled();
    }

    /**
     * The error code from the flow is passed through unchanged.
     */
    @Override
    public void onUnsubscribeFailed(int errorCode) {
        Logger.logDebug("BillingActivity.onUnsubscribeFailed()");

        activeFlow.dispose();
        finish();

        if (SubscriptionManager.getUnsubscribeListener() != null)
            SubscriptionManager.getUnsubscribeListener().onUnsubscribeFailed(errorCode);
    }
}
