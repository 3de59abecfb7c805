/*
 * Base of the Robolectric flow tests. Before each test it starts a fresh server with fixed data,
 * points HttpRequest at it through the system property, registers itself as purchase and
 * unsubscribe listener, and resets the managers' settings. Its helpers start the BillingActivity
 * that the host asked for, find and click views by their text, and run the main looper until a
 * condition holds. Each listener call appends an event name to told and keeps its response in
 * lastResponse.
 */
package app.mpayments.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.mpayments.standin.PaymentServerStandIn;
import com.zentarel.android.util.HttpRequest;
import com.zentarel.android.util.ResourceLoader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The host app's part in the tests: the stand-in server with one service "KEY" (1.00 / 1.19 EUR
 * for 10 coins, 2.00 / 2.38 EUR for 25) and one subscription "SUB" on operator 262 01, a host
 * activity, and a listener that records what it is told.
 */
public abstract class FlowTestSupport implements PurchaseListener, UnsubscribeListener {

	protected PaymentServerStandIn server;
	protected Activity host;
	/**
	 * Event names in call order, e.g. [pending, success]; tests compare its string form.
	 */
	protected final List<String> told = new ArrayList<>();
	protected PurchaseResponse lastResponse;

	@Before
	public void setUpHost() throws Exception {
		server = new PaymentServerStandIn();
		// Set before any request, since HttpRequest reads the property each time it sends.
		System.setProperty(HttpRequest.BASE_URL_PROPERTY, server.getBaseUrl());
		server.addOperator("262", "01");
		server.addService("KEY", "coins", "EUR");
		server.addPackage("KEY", 1.0, 1.19, 10, "8080", "PAY10");
		server.addPackage("KEY", 2.0, 2.38, 25, "8080", "PAY25");
		server.addSubscription("SUB", "News", 2.99, "EUR", PurchaseResponse.INTERVAL_MONTHLY, "9090", "NEWS", "STOP NEWS");
		// MCC 262 and MNC 01 are the operator the server was given, so checks pass unless a test
		// changes it.
		setOperator("26201");
		host = Robolectric.buildActivity(Activity.class).setup().get();
		PurchaseManager.attachPurchaseListener(this);
		SubscriptionManager.attachPurchaseListener(this);
		SubscriptionManager.attachUnsubscribeListener(this);
		PurchaseManager.setPendingTransactionHandlingEnabled(true);
		PurchaseRequest shared = new PurchaseRequest("KEY");
		shared.setTestModeEnabled(false);
		shared.setInfo(null);
		shared.setOfflineModeEnabled(true);
		SubscriptionManager.setInfo(null);
		// Leaves lastSms() null until the test itself sends one, which pay() in PurchaseFlowTest
		// waits for.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		SubscriptionManager.setPendingTransactionHandlingEnabled(true);
		switchLoaderLocale();
	}

	@After
	public void stopServer() {
		// Cleared so no later request goes to a server that is stopped.
		System.clearProperty(HttpRequest.BASE_URL_PROPERTY);
		server.stop();
	}

	protected static void setOperator(String operator) {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator(operator);
	}

	/** Starts the BillingActivity that the host's last call asked for. */
	protected ActivityController<BillingActivity> billingController() {
		// Robolectric removes the intent from its queue, so each call uses up one start. A second
		// call after a single start gets a null intent.
		Intent intent = shadowOf(host).getNextStartedActivity();
		return Robolectric.buildActivity(BillingActivity.class, intent).setup();
	}

	protected Activity billing() {
		return billingController().get();
	}

	protected String lastSms() {
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// E.g. "8080: PAY25 T1": the number, a colon, then the text.
		return sms == null ? null : sms.getDestinationAddress() + ": " + sms.getText();
	}

	/** Empties the loader's text cache, as a switch to another locale does. */
	protected void switchLoaderLocale() {
		ResourceLoader.cachedLocale = "none";
		ResourceLoader.getString2(host, "ok");
		ResourceLoader.cachedLocale = null;
	}

	/** Runs the main looper, its clock included, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Runs up to 300 rounds, each advancing the looper's clock 500 ms and sleeping 20 ms so
		// background threads can progress. That gives about 150 s of looper time before the test
		// fails. The condition is tested only after a round, so even one that already holds costs
		// a round.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	protected void waitForScreen(Activity activity, String text) throws InterruptedException {
		waitFor(() -> texts(activity).contains(text));
	}

	protected void waitForTold(String event) throws InterruptedException {
		waitFor(() -> told.contains(event));
	}

	/** The texts of the activity's screen, buttons included. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<>();
		for (TextView view : textViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
			texts.add(view.getText().toString());
		}
		return texts;
	}

	public static void click(Activity activity, String text) {
		for (TextView view : textViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
			// Only an exact match counts, and only the first in tree order is clicked; with no
			// match, nothing happens.
			if (view.getText().toString().equals(text)) {
				view.performClick();
				return;
			}
		}
	}

	private static List<TextView> textViews(View view, List<TextView> found) {
		// Walks depth-first, parent before children, so texts() lists views in the order of the
		// view tree.
		if (view instanceof TextView) {
			found.add((TextView) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			textViews(((ViewGroup) view).getChildAt(i), found);
		}
		return found;
	}

	@Override
	public void onPurchaseCanceled(PurchaseResponse response) {
		tell("canceled", response);
	}

	@Override
	public void onPurchaseSuccess(PurchaseResponse response) {
		tell("success", response);
	}

	@Override
	public void onPurchaseFailed(PurchaseResponse response) {
		tell("failed", response);
	}

	@Override
	public void onPurchasePending(PurchaseResponse response) {
		tell("pending", response);
	}

	@Override
	public void onUnsubscribeSuccess() {
		tell("unsubscribed", null);
	}

	@Override
	public void onUnsubscribeCanceled() {
		tell("unsubscribe canceled", null);
	}

	@Override
	public void onUnsubscribeFailed(int reason) {
		tell("unsubscribe failed " + reason, null);
	}

	private void tell(String event, PurchaseResponse response) {
		told.add(event);
		// Unsubscribe events store null here, replacing any earlier purchase response.
		lastResponse = response;
	}
}
