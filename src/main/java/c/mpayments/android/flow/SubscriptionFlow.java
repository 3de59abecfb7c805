/*
 * Runs a subscription whose id is the request's api key. start skips to polling when a stored
 * subscription transaction is pending; otherwise it checks the subscription on a worker thread and
 * shows its details. subscribe sends the subscribe request, and the inherited pay(answer,
 * response) sends the SMS, stores the transaction and polls it. When the poll reports success, the
 * parent marks the subscription active under the api key, and UnsubscribeFlow reads that flag
 * back.
 */
package c.mpayments.android.flow;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import app.mpayments.android.PurchaseRequest;
import app.mpayments.android.PurchaseResponse;
import app.mpayments.android.SubscriptionManager;
import app.mpayments.android.SubscriptionStatusChecker;
import c.mpayments.android.parser.model.SubscriptionResponse;
import com.zentarel.android.util.HttpRequest;
import com.zentarel.android.util.NetworkOperatorInfo;
import com.zentarel.android.util.Request;

import java.util.Locale;

import org.json.JSONObject;

/**
 * A subscription, whose id is the request's api key: the subscription check and its details, the
 * subscribe request, its SMS and the polling of its transaction. Success records the subscription
 * as active on this device.
 */
public class SubscriptionFlow extends PaymentFlow {

	/**
	 * subscribe appends the api key and "/subscribe/" to this base.
	 */
	private static final String SUBSCRIPTION_URL = "https://api.payments.example/1/api/android/subscription/";

	public SubscriptionFlow(Activity activity) {
		super(activity);
	}

	@Override
	protected boolean isSubscription() {
		// True keeps this flow's stored pending transactions apart from one-time purchases, and on
		// success it makes poll record the subscription as active.
		return true;
	}

	@Override
	public void start(final PurchaseRequest request) {
		this.request = request;
		// The switch is SubscriptionManager's, not PurchaseManager's, so pending handling for
		// subscriptions is turned on and off separately.
		if (handlePendingTransaction(SubscriptionManager.isPendingTransactionHandlingEnabled())) {
			return;
		}
		showProgress("loading", "wait");
		final Context context = activity.getApplicationContext();
		background(() -> {
			SubscriptionStatusChecker checker = new SubscriptionStatusChecker(request.getApiKey(), context);
			final int status = checker.check();
			// The details are read either way but used only when the status is available.
			final SubscriptionResponse subscription = checker.getSubscriptionResponse();
			post(() -> {
				if (status != SubscriptionManager.SERVICE_AVAILABLE) {
					showCheckFailure(status);
				} else {
					showSubscription(subscription);
				}
			});
		});
	}

	/**
	 * The subscription's name, price and interval in days; pay subscribes, cancel ends the flow.
	 */
	private void showSubscription(final SubscriptionResponse subscription) {
		show(() -> {
			LinearLayout layout = newScreen();
			addText(layout, request.getTitleString() != null ? request.getTitleString() : subscription.getName());
			// For example, price 4.99, currency EUR and interval 7 give "4.99 EUR / 7".
			addText(layout, String.format(Locale.US, "%.2f %s / %d", subscription.getPrice(), subscription.getCurrency(),
					subscription.getInterval()));
			addText(layout, text("phone_bill"));
			addText(layout, text("terms_and_conditions"));
			LinearLayout buttons = addRow(layout);
			addButton(buttons, "pay", "left_btn", v -> subscribe(subscription));
			addButton(buttons, "no", "right_btn", v -> purchaseListener.onPurchaseCanceled(newResponse()));
		});
	}

	private void subscribe(SubscriptionResponse subscription) {
		final PurchaseResponse response = newResponse();
		response.setItemName(subscription.getName());
		// A subscription always counts as one item.
		response.setItemAmount(1);
		response.setCurrency(subscription.getCurrency());
		response.setPrice(subscription.getPrice());
		// An interval other than INTERVAL_NONE makes the success screen show the generic success
		// text instead of an item count.
		response.setInterval(subscription.getInterval());
		showProgress("processing1", "purchase_wait");
		final Context context = activity.getApplicationContext();
		background(() -> {
			Request subscribe = new HttpRequest(context, SUBSCRIPTION_URL + request.getApiKey() + "/subscribe/");
			subscribe.addEntry("mcc", NetworkOperatorInfo.getMcc());
			subscribe.addEntry("mnc", NetworkOperatorInfo.getMnc());
			subscribe.addEntry("info", SubscriptionManager.getInfo());
			subscribe.addEntry("test", String.valueOf(request.isTestModeEnabled()));
			final JSONObject answer = send(subscribe);
			// The answer goes through the same SMS, store and poll path as a one-time purchase.
			post(() -> pay(answer, response));
		});
	}
}
