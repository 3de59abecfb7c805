/*
 * Runs the purchase flow end to end. A request starts the BillingActivity, the test clicks its
 * buttons, the payment leaves as an SMS, and the server marks the transaction paid or failed. Each
 * test then checks the SMS, what the server received and the events the listener was told. A fresh
 * server numbers its transactions from T1.
 */
package app.mpayments.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Parcel;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest extends FlowTestSupport {

	/** Starts a purchase and pays the package that the request preselects. */
	private Activity pay(PurchaseRequest request) throws Exception {
		PurchaseManager.startPurchase(request, host);
		Activity billing = billing();
		// Waiting for "Pay" lets the price list arrive before the click, and waiting for the SMS
		// makes sure the transaction exists on the server.
		waitForScreen(billing, "Pay");
		click(billing, "Pay");
		waitFor(() -> lastSms() != null);
		return billing;
	}

	@Test
	public void purchasePaysBySmsAndSucceedsWhenPaid() throws Exception {
		// A price of 2.0 matches the 25-coin package, which costs 2.00 without VAT.
		PurchaseRequest request = new PurchaseRequest("KEY", 2.0);
		request.setClientId(" user 7 ");
		request.setInfo("order-1");
		request.setTestModeEnabled(true);
		Activity billing = pay(request);
		String transactionId = server.getLastTransactionId();
		// The SMS text is the package's keyword, a space and the transaction id.
		assertEquals("8080: PAY25 " + transactionId, lastSms());
		Map<String, String> sent = server.getTransaction(transactionId);
		// The client id's spaces are gone by the time it reaches the server, and mccmnc is the
		// operator set up in FlowTestSupport.
		assertEquals("2.0 user7 order-1 true 26201", sent.get("amount") + " " + sent.get("clientid") + " "
				+ sent.get("info") + " " + sent.get("test") + " " + sent.get("mccmnc"));
		server.markPaid(transactionId);
		waitForScreen(billing, "You have bought 25 coins");
		click(billing, "OK");
		assertEquals("[success]", told.toString());
		assertEquals("KEY user7 " + transactionId, lastResponse.getApiKey() + " " + lastResponse.getClientId() + " "
				+ lastResponse.getTransactionId());
		assertTrue(billing.isFinishing());
	}

	@Test
	public void transactionMarkedFailedEndsFailed() throws Exception {
		// The int 1 here selects the same PAY25 package that the price 2.0 does.
		Activity billing = pay(new PurchaseRequest("KEY", 1));
		assertEquals("8080: PAY25 T1", lastSms());
		server.markFailed("T1");
		waitForScreen(billing, "The payment failed");
		click(billing, "OK");
		assertEquals("[failed]", told.toString());
	}

	@Test
	public void unpaidTransactionIsPendingUntilTheManualCheckFindsItPaid() throws Exception {
		// 2.38 is the 25-coin price with VAT, so it picks the same package.
		Activity billing = pay(new PurchaseRequest("KEY", 2.38));
		assertEquals("8080: PAY25 T1", lastSms());
		waitForTold("pending");
		assertTrue(texts(billing).contains("The payment is being processed. You will be told when it is done."));
		Context app = host.getApplicationContext();
		assertTrue(PurchaseManager.hasPendingTransactions(app));
		server.markPaid("T1");
		PurchaseManager.setPendingTransactionHandlingEnabled(false);
		// With the server now saying paid, this check opens its own billing screen, and its OK
		// reports success for T1 and empties the pending store.
		PurchaseManager.checkPendingTransaction(app);
		Activity check = billing();
		waitForScreen(check, "OK");
		click(check, "OK");
		assertEquals("[pending, success]", told.toString());
		assertEquals("T1", lastResponse.getTransactionId());
		assertFalse(PurchaseManager.hasPendingTransactions(host));
	}

	@Test
	public void purchaseStartChecksAPendingTransactionFirst() throws Exception {
		pay(new PurchaseRequest("KEY"));
		waitForTold("pending");
		server.markFailed("T1");
		// The new purchase first settles the pending T1, so the screen shows T1's failure before
		// any new payment.
		PurchaseManager.startPurchase(new PurchaseRequest("KEY"), host);
		Activity billing = billing();
		waitForScreen(billing, "The payment failed");
		click(billing, "OK");
		assertEquals("[pending, failed]", told.toString());
		assertEquals("T1", lastResponse.getTransactionId());
		assertFalse(PurchaseManager.hasPendingTransactions(host));
	}

	@Test
	public void cancelEndsCanceled() throws Exception {
		PurchaseManager.startPurchase(new PurchaseRequest("KEY"), host);
		Activity billing = billing();
		waitForScreen(billing, "No");
		click(billing, "No");
		assertEquals("[canceled]", told.toString());
		assertEquals("KEY", lastResponse.getApiKey());
	}

	@Test
	public void unknownKeyShowsItsFailureAndEndsFailed() throws Exception {
		PurchaseManager.startPurchase(new PurchaseRequest("NOPE"), host);
		Activity billing = billing();
		waitForScreen(billing, "This payment is not available");
		click(billing, "OK");
		assertEquals("[failed]", told.toString());
		// The text on the screen is the same as the response's error message.
		assertEquals("This payment is not available", lastResponse.getErrorMessage());
	}

	@Test
	public void offlinePurchasePaysFromTheStoredPriceListOrFails() throws Exception {
		PurchaseManager.startPurchase(new PurchaseRequest("KEY"), host);
		// The online start gets KEY's price list; the second start, without network, pays from it.
		waitForScreen(billing(), "Pay");
		ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		PurchaseManager.startPurchase(new PurchaseRequest("KEY"), host);
		Activity offline = billing();
		click(offline, "Pay");
		// Offline, the SMS has no transaction id and the listener is told pending at once.
		assertEquals("8080: PAY10", lastSms());
		assertEquals("[pending]", told.toString());
		// No list was stored for OTHER, so offline it can only fail.
		PurchaseManager.startPurchase(new PurchaseRequest("OTHER"), host);
		Activity nothingStored = billing();
		assertTrue(texts(nothingStored).contains("No network connection"));
		click(nothingStored, "OK");
		assertEquals("[pending, failed]", told.toString());
	}

	@Test
	public void requestTravelsInAParcel() {
		PurchaseRequest request = new PurchaseRequest("KEY", "Title", "coins");
		request.setPrice(2.0);
		request.setClientId("a@b.c");
		Parcel parcel = Parcel.obtain();
		request.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		PurchaseRequest copy = (PurchaseRequest) PurchaseRequest.CREATOR.createFromParcel(parcel);
		// Setting a price leaves the package index at -1.
		assertEquals("KEY Title coins a@b.c 2.0 -1", copy.getApiKey() + " " + copy.getTitleString() + " "
				+ copy.getItemName() + " " + copy.getClientId() + " " + copy.getPrice() + " " + copy.getPackageIndex());
		request.setClientId("not valid!");
		// An id with a space and "!" is refused, which leaves the client id null.
		assertNull(request.getClientId());
	}

	@Test
	public void rotatedActivityKeepsItsFlow() throws Exception {
		ActivityController<BillingActivity> controller = billingControllerFor(new PurchaseRequest("KEY"));
		waitForScreen(controller.get(), "No");
		// recreate() destroys the activity and builds a new one, as a rotation does; the flow must
		// go on in the new instance.
		controller.recreate();
		click(controller.get(), "No");
		assertEquals("[canceled]", told.toString());
	}

	private ActivityController<BillingActivity> billingControllerFor(PurchaseRequest request) {
		PurchaseManager.startPurchase(request, host);
		return billingController();
	}
}
