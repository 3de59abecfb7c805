/*
 * Stops the subscription whose id is the request's api key. start asks for confirmation, and yes
 * checks the subscription on a worker thread. On the main thread it reports the first problem it
 * finds: the check failing, the subscription not being active on this device, or the SMS not being
 * sent. Otherwise it clears the local flag and reports success. All results go to the
 * UnsubscribeListener, not the purchase listener.
 */
package c.mpayments.android.flow;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import app.mpayments.android.PurchaseRequest;
import app.mpayments.android.SubscriptionManager;
import app.mpayments.android.SubscriptionStatusChecker;
import app.mpayments.android.UnsubscribeListener;
import c.mpayments.android.parser.model.SubscriptionResponse;

/**
 * Stops the subscription whose id is the request's api key: on yes, the subscription check, then
 * its stop keyword by SMS to its shortcode, if this device holds the subscription as active.
 */
public class UnsubscribeFlow extends PaymentFlow {

	/**
	 * It has to be set before any button is clicked, because every result and the cancel are
	 * reported only here.
	 */
	private UnsubscribeListener unsubscribeListener;

	public UnsubscribeFlow(Activity activity) {
		super(activity);
	}

	public void setUnsubscribeListener(UnsubscribeListener unsubscribeListener) {
		this.unsubscribeListener = unsubscribeListener;
	}

	@Override
	public void start(PurchaseRequest request) {
		this.request = request;
		show(() -> {
			LinearLayout layout = newScreen();
			addText(layout, this.request.getTitleString() != null ? this.request.getTitleString() : text("info"));
			LinearLayout buttons = addRow(layout);
			addButton(buttons, "yes", "left_btn", v -> unsubscribe());
			// Cancel only informs the listener, and the flow leaves its screen as it is.
			addButton(buttons, "no", "right_btn", v -> unsubscribeListener.onUnsubscribeCanceled());
		});
	}

	private void unsubscribe() {
		showProgress("loading", "wait");
		final String subscriptionId = request.getApiKey();
		final Context context = activity.getApplicationContext();
		background(() -> {
			SubscriptionStatusChecker checker = new SubscriptionStatusChecker(subscriptionId, context);
			final int status = checker.check();
			final SubscriptionResponse subscription = checker.getSubscriptionResponse();
			post(() -> {
				if (status != SubscriptionManager.SERVICE_AVAILABLE) {
					unsubscribeListener.onUnsubscribeFailed(status);
				} else if (!isSubscriptionActive(activity, subscriptionId)) {
					unsubscribeListener.onUnsubscribeFailed(SubscriptionManager.ALREADY_UNSUBSCRIBED);
				} else if (!sendSms(subscription.getShortcode(), subscription.getStopKeyword())) {
					unsubscribeListener.onUnsubscribeFailed(SubscriptionManager.SMS_COULD_NOT_BE_SENT);
				} else {
					// The local flag is cleared only after the SMS has gone out, so a failed send
					// leaves the subscription marked active and the stop can be tried again.
					setSubscriptionActive(activity, subscriptionId, false);
					unsubscribeListener.onUnsubscribeSuccess();
				}
			});
		});
	}
}
