/*
 * Drives the subscription flow end to end under Robolectric. Starting a subscription opens the
 * billing screen, and pressing Pay sends an SMS; the transaction status on the test server then
 * decides which outcome the app is told. The helpers share the inherited host, server and billing
 * screen. Each test asserts the order of outcomes in the told list, along with the SMS text and
 * the parameters the server received. The tests expect the server's transaction ids to start at
 * T1.
 */
package app.mpayments.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import c.mpayments.android.flow.PaymentFlow;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionFlowTest extends FlowTestSupport {

	/**
	 * Waits for the subscription details to show before pressing Pay. It returns the same billing
	 * activity once an SMS exists, so callers can keep waiting on that screen for the payment
	 * result.
	 */
	private Activity subscribe() throws Exception {
		SubscriptionManager.startSubscription(new PurchaseRequest("SUB"), host.getApplicationContext());
		Activity billing = billing();
		waitForScreen(billing, "2.99 EUR / 30");
		click(billing, "Pay");
		waitFor(() -> lastSms() != null);
		return billing;
	}

	/**
	 * Starts the stop request, then answers the confirmation on the billing screen it opens; "No"
	 * ends in a cancel, and "Yes" goes on toward the stop SMS.
	 */
	private void unsubscribe(String subscriptionId, String answer) {
		SubscriptionManager.stopSubscription(new PurchaseRequest(subscriptionId), host.getApplicationContext());
		click(billing(), answer);
	}

	@Test
	public void subscribeThenUnsubscribe() throws Exception {
		SubscriptionManager.setInfo("plan-a");
		new PurchaseRequest("SUB").setTestModeEnabled(true);
		Activity billing = subscribe();
		assertEquals("9090: NEWS T1", lastSms());
		Map<String, String> sent = server.getTransaction("T1");
		// Joins the four request parameters so that one assertion checks the info set before
		// subscribing, the test flag and the operator codes.
		assertEquals("plan-a true 262 01", sent.get("info") + " " + sent.get("test") + " " + sent.get("mcc") + " " + sent.get("mnc"));
		server.markPaid("T1");
		waitForScreen(billing, "The payment succeeded");
		click(billing, "OK");
		assertEquals("[success]", told.toString());
		assertEquals(PurchaseResponse.INTERVAL_MONTHLY, lastResponse.getInterval());

		unsubscribe("SUB", "Yes");
		waitForTold("unsubscribed");
		assertEquals("9090: STOP NEWS", lastSms());
		// A second stop for the same id is expected to fail with ALREADY_UNSUBSCRIBED, because the
		// first stop succeeded.
		unsubscribe("SUB", "Yes");
		waitForTold("unsubscribe failed " + SubscriptionManager.ALREADY_UNSUBSCRIBED);
	}

	@Test
	public void unsubscribeEndsCanceledOrFailedWithItsReason() throws Exception {
		unsubscribe("SUB", "No");
		assertEquals("[unsubscribe canceled]", told.toString());
		unsubscribe("NOPE", "Yes");
		waitForTold("unsubscribe failed " + SubscriptionManager.SERVICE_DOES_NOT_EXIST);
		// Records SUB as subscribed so that this stop gets past the existence check, then clears
		// the requested permissions so that sending the SMS is the step that fails.
		host.getSharedPreferences(PaymentFlow.SUBSCRIPTIONS_PREFS, 0).edit().putBoolean("SUB", true).commit();
		shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).requestedPermissions = new String[0];
		unsubscribe("SUB", "Yes");
		waitForTold("unsubscribe failed " + SubscriptionManager.SMS_COULD_NOT_BE_SENT);
		assertNull(lastSms());
	}

	@Test
	public void pendingSubscriptionIsCheckedByHandOnlyWithHandlingOff() throws Exception {
		subscribe();
		waitForTold("pending");
		assertTrue(SubscriptionManager.hasPendingTransactions(host.getApplicationContext()));
		server.markPaid("T1");
		SubscriptionManager.checkPendingTransaction(host);
		// With pending handling still on, checking from the activity opens no new screen.
		assertNull(shadowOf(host).getNextStartedActivity());
		SubscriptionManager.setPendingTransactionHandlingEnabled(false);
		// After handling is turned off, the same check opens the billing screen, which reports the
		// paid T1 once OK is pressed.
		SubscriptionManager.checkPendingTransaction(host.getApplicationContext());
		Activity check = billing();
		waitForScreen(check, "OK");
		click(check, "OK");
		assertEquals("[pending, success]", told.toString());
		assertEquals(PurchaseResponse.INTERVAL_MONTHLY, lastResponse.getInterval());
		assertFalse(SubscriptionManager.hasPendingTransactions(host));
	}
}
