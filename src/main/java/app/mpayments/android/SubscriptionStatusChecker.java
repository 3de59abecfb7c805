/*
 * Decides whether a subscription is usable by running the same local device checks as the purchase
 * check and then querying the server for the given subscription id. check() builds one GET to the
 * subscription URL with the id appended and with MCC and MNC as separate parameters, then makes up
 * to RETRY_LIMIT attempts. A status of OK stores the parsed response for
 * getSubscriptionResponse(). Other statuses map to SubscriptionManager codes and end the check at
 * once.
 */
package app.mpayments.android;

import android.content.Context;
import android.text.TextUtils;

import c.mpayments.android.check.AirplaneModeChecker;
import c.mpayments.android.check.Checker;
import c.mpayments.android.check.ConnectivityChecker;
import c.mpayments.android.check.OperatorChecker;
import c.mpayments.android.check.SimChecker;
import c.mpayments.android.parser.ResponseParser;
import c.mpayments.android.parser.model.SubscriptionResponse;
import com.zentarel.android.util.Constants;
import com.zentarel.android.util.HttpRequest;
import com.zentarel.android.util.Logger;
import com.zentarel.android.util.NetworkOperatorInfo;
import com.zentarel.android.util.Request;

import java.lang.ref.WeakReference;

import org.json.JSONException;

public class SubscriptionStatusChecker { 
	
	private static final String MCC_KEY = "mcc";
	private static final String MNC_KEY = "mnc";
	
	/**
	 * Counts all attempts, which are made back to back without any pause.
	 */
	private static final int RETRY_LIMIT = 3;
	
	// fields
	private String subscriptionId;
	/**
	 * Read once per check() to build the request; the weak field does not keep the context alive.
	 */
	private WeakReference contextRef;
	
	private Checker simChecker;
	private Checker connectionChecker;
	private Checker operatorChecker;
	private Checker airplaneModeChecker;
	/**
	 * Holds the parsed object rather than the raw text, and is written only when the status is OK.
	 */
	private SubscriptionResponse subscriptionResponse;
	
	private static final String SUBSCRIPTION_URL = "https://api.payments.example/1/api/android/subscription/";
	
	// constructors
	public SubscriptionStatusChecker(String subscriptionId, Context context) {
		this.subscriptionId = subscriptionId;
		this.contextRef = new WeakReference(context);
		
		simChecker = new SimChecker(context);
		connectionChecker = new ConnectivityChecker(context);
		operatorChecker = new OperatorChecker(context);
		airplaneModeChecker = new AirplaneModeChecker(context);
	}
	
	/**
	 * Local checks short-circuit in order SIM, airplane mode, connection, operator; only the first
	 * failure is reported.
	 */
	public int check() {
		// verify SIM state
		if (!this.simChecker.isAvailable()) {
			return SubscriptionManager.SIM_CARD_NOT_PRESENT;
		}
		
		// airplane mode cuts both the connection and the operator, so it is told first
		if (!this.airplaneModeChecker.isAvailable()) {
			return SubscriptionManager.IS_IN_AIRPLANE_MODE;
		}
		
		// verify Internet connection
		if (!this.connectionChecker.isAvailable()) {
			return SubscriptionManager.INTERNET_NOT_AVAILABLE;
		}
		
		// verify the operator's MCC and MNC
		if (!this.operatorChecker.isAvailable()) {
			return SubscriptionManager.MCC_AND_MNC_NOT_AVAILABLE;
		}
		
		
		// get parameters
		Request request = new HttpRequest((Context)contextRef.get(), SUBSCRIPTION_URL + subscriptionId);

		String mcc = NetworkOperatorInfo.getMcc();
		String mnc = NetworkOperatorInfo.getMnc();
		
		Logger.logDebugWithTag("Sending parameters MCC=" + mcc + ", MNC=" + mnc , "SubscriptionManager");
		
		// Unlike the purchase check, MCC and MNC go as two parameters, such as mcc=262 and mnc=01,
		// and no api key or channel is sent.
		request.addEntry(MCC_KEY, mcc);
		request.addEntry(MNC_KEY, mnc);
		
		for (int i = 0; i < RETRY_LIMIT; i++) {
			try {
				request.setMethod(Request.METHOD_GET);
				final String response = request.execute();
	
				// A null or empty answer, or one the parser turns into null, counts as a failed
				// attempt.
				if(!TextUtils.isEmpty(response)) {
					Logger.logVerbose(response);
					
					SubscriptionResponse subscrResponse = ResponseParser.parseSubscriptionResponse(response);
					if(subscrResponse != null) {
						
						String status = subscrResponse.getStatus();
						Logger.logDebugWithTag("Received info with status: " + status, "SubscriptionManager");
						
						if (status.equals(Constants.SERVICE_STATE_OK)) {
							// A later check with a different result keeps this earlier value.
							subscriptionResponse = subscrResponse;
							return SubscriptionManager.SERVICE_AVAILABLE;
						} else if (status.equals(Constants.SERVICE_STATE_UNEXISTING)) {
							return SubscriptionManager.SERVICE_DOES_NOT_EXIST;
						} else if (status.equals(Constants.SERVICE_STATE_DISABLED)) {
							return SubscriptionManager.SERVICE_DISABLED;
						} else if (status.equals(Constants.SERVICE_STATE_UNSUPPORTED_MNO)) {
							// An unsupported operator shares SERVICE_UNAVAILABLE with unknown
							// statuses, so callers cannot tell the two apart.
							return SubscriptionManager.SERVICE_UNAVAILABLE;
						} else if (status.equals(Constants.SERVICE_STATE_UNSUPPORTED_COUNTRY)) {
							return SubscriptionManager.COUNTRY_NOT_SUPPORTED;
						} else {
							// we fallback to unsupported mno
							return SubscriptionManager.SERVICE_UNAVAILABLE;
						}
					}
				}
			} catch (JSONException e) {
				Logger.logDebugWithTag("Error during response parsing.", "SubscriptionManager");
				Logger.logException(e);
			} catch (Exception e) {
				// Every other exception, a network-on-main-thread one included, is logged and the
				// attempt is repeated.
				Logger.logDebugWithTag("Unexpected exception.", "SubscriptionManager");
				Logger.logException(e);
			}
			
			Logger.logDebugWithTag("Try #" + (i + 1) + " (of "+ RETRY_LIMIT +") failed." , "SubscriptionManager");
		}
		
		// if fallback to unsupported mno
		return SubscriptionManager.SERVICE_UNAVAILABLE;
		
	}

	/**
	 * The subscription's details from the last check that returned 0, else null.
	 */
	public SubscriptionResponse getSubscriptionResponse() {
		return subscriptionResponse;
	}
}
