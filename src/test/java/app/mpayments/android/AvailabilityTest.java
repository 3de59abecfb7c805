/*
 * Checks the availability codes that PurchaseManager and SubscriptionManager return, against
 * device states and server answers set up by FlowTestSupport.
 */
package app.mpayments.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zentarel.android.util.HttpRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AvailabilityTest extends FlowTestSupport {

	/**
	 * Joins both codes with a space, purchase first, e.g. "0 0" when all checks pass.
	 */
	private String codes(String purchaseKey, String subscriptionId) {
		return PurchaseManager.checkServiceAvailability(purchaseKey, host) + " "
				+ SubscriptionManager.checkServiceAvailability(subscriptionId, host);
	}

	@Test
	public void localChecksNameWhatFailedFirst() {
		// Each step adds one more fault while keeping the earlier ones, so each code shows which
		// check runs first: SIM (1) before airplane mode (2), network (3) and operator (4).
		assertEquals("0 0", codes("KEY", "SUB"));
		setOperator("");
		assertEquals("4 4", codes("KEY", "SUB"));
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("3 3", codes("KEY", "SUB"));
		Settings.Global.putInt(host.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		assertEquals("2 2", codes("KEY", "SUB"));
		shadowOf((TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertEquals("1 1", codes("KEY", "SUB"));
	}

	@Test
	public void serverStatesGiveTheirCodes() {
		// The server's answers: an unknown key gives 5, and operator 234 01, which the server
		// lacks, gives 8. Operator 262 02 gives 9 for the purchase but 7 for the subscription,
		// disabled services give 6, and a stopped server gives 7.
		assertEquals("5 5", codes("NOPE", "NOPE"));
		setOperator("23401");
		assertEquals("8 8", codes("KEY", "SUB"));
		setOperator("26202");
		assertEquals("9 7", codes("KEY", "SUB"));
		setOperator("26201");
		server.disable("KEY");
		server.disable("SUB");
		assertEquals("6 6", codes("KEY", "SUB"));
		server.stop();
		assertEquals("7 7", codes("KEY", "SUB"));
	}

	@Test
	public void asyncCheckHandsTheCodeToItsListener() throws Exception {
		// A thread-safe list, so the listener may add from any thread while waitFor reads.
		List<Integer> codes = new CopyOnWriteArrayList<>();
		PurchaseManager.checkServiceAvailabilityAsync("KEY", host, codes::add);
		waitFor(() -> codes.size() == 1);
		SubscriptionManager.checkServiceAvailabilityAsync("NOPE", host, codes::add);
		waitFor(() -> codes.size() == 2);
		assertEquals("[0, 5]", codes.toString());
	}
}
