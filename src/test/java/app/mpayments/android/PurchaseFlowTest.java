package app.mpayments.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest extends FlowTestSupport {

	@Test
	public void purchasePaysBySmsAndSucceedsWhenPaid() throws Exception {
		PurchaseRequest request = new PurchaseRequest("KEY", 2.0);
		request.setClientId("user-7");
		PurchaseManager.startPurchase(request, host);
		Activity billing = billing();
		waitForScreen(billing, "Pay");
		System.out.println(texts(billing));
		click(billing, "Pay");
		waitFor(() -> server.getLastTransactionId() != null);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
		sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("8080", sms.getDestinationAddress());
		assertEquals("PAY25 " + server.getLastTransactionId(), sms.getText());
		server.markPaid(server.getLastTransactionId());
		waitForScreen(billing, "OK");
		System.out.println(texts(billing));
		click(billing, "OK");
		assertEquals("[success]", told.toString());
		assertEquals("user-7", lastResponse.getClientId());
		assertEquals(25, lastResponse.getItemAmount());
		assertTrue(billing.isFinishing());
	}
}
