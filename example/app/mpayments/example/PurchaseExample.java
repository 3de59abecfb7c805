/*
 * Runs one purchase of a host app end to end under Robolectric against a local payment server. The
 * server is loaded with one operator, one service and two packages, and the device reports the
 * matching operator. The test registers a listener, starts the purchase and builds the billing
 * activity from the recorded intent. It then waits for the price screen, clicks Pay and waits
 * until the listener has been called. Last it prints the screen texts, the SMS that was sent and
 * the listener's outcome.
 */
package app.mpayments.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import app.mpayments.android.BillingActivity;
import app.mpayments.android.FlowTestSupport;
import app.mpayments.android.PurchaseListener;
import app.mpayments.android.PurchaseManager;
import app.mpayments.android.PurchaseRequest;
import app.mpayments.android.PurchaseResponse;
import app.mpayments.standin.PaymentServerStandIn;
import com.zentarel.android.util.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * A host app's purchase, run under Robolectric against the stand-in payment server:
 * mvn -q test -Dtest=PurchaseExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseExample {

	@Test
	public void purchase() throws Exception {
		PaymentServerStandIn server = new PaymentServerStandIn();
		server.addOperator("262", "01");
		server.addService("GAME-KEY", "gold coins", "EUR");
		server.addPackage("GAME-KEY", 0.99, 1.18, 100, "80800", "GOLD100");
		server.addPackage("GAME-KEY", 1.99, 2.37, 250, "80800", "GOLD250");
		// The property is set before any flow builds an HttpRequest, so every request made later
		// in the test goes to this server.
		System.setProperty(HttpRequest.BASE_URL_PROPERTY, server.getBaseUrl());
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();
		// The operator string joins the two values given to addOperator, "262" and "01", into
		// "26201", so the device's operator matches the one the server knows.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("26201");

		// A one-element array lets the anonymous listener write the outcome, because a local it
		// captures must be effectively final; null means no callback yet.
		final String[] outcome = {null};
		PurchaseManager.attachPurchaseListener(new PurchaseListener() {
			public void onPurchaseCanceled(PurchaseResponse response) { outcome[0] = "canceled"; }
			public void onPurchaseSuccess(PurchaseResponse response) { outcome[0] = "success " + response.getTransactionId(); }
			public void onPurchaseFailed(PurchaseResponse response) { outcome[0] = "failed: " + response.getErrorMessage(); }
			public void onPurchasePending(PurchaseResponse response) { outcome[0] = "pending " + response.getTransactionId(); }
		});
		// The requested price 1.99 is the first amount of the second package added above.
		PurchaseManager.startPurchase(new PurchaseRequest("GAME-KEY", 1.99), app);
		// Robolectric only records the intent that startPurchase sends, so the billing activity is
		// built here from that intent.
		Activity billing = Robolectric.buildActivity(BillingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

		FlowTestSupport.waitFor(() -> FlowTestSupport.texts(billing).contains("Pay"));
		System.out.println("Screen: " + FlowTestSupport.texts(billing));
		FlowTestSupport.click(billing, "Pay");
		// Waiting for the listener, not for a screen text, covers every ending: success, pending,
		// failure and cancel.
		FlowTestSupport.waitFor(() -> outcome[0] != null);
		// The shadow SmsManager records the last text that was sent, so this reads what the flow's
		// SMS step sent.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		System.out.println("SMS to " + sms.getDestinationAddress() + ": " + sms.getText());
		System.out.println("Screen: " + FlowTestSupport.texts(billing));
		System.out.println("Listener: " + outcome[0]);
		server.stop();
	}
}
