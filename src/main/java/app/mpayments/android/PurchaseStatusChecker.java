/*
 * Decides whether a purchase can go ahead by running local device checks and then asking the
 * payments server for the package list. check() stops at the first failed local check and
 * otherwise sends a GET with the api key, the joined MCC and MNC and the access channel, making up
 * to RETRY_LIMIT attempts. The server status is mapped to a PurchaseManager code. Only the
 * accepted status keeps the raw answer, which getPriceListResponse() returns afterwards. A call
 * made on the main thread returns NETWORK_ON_MAIN_THREAD instead of retrying.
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
import c.mpayments.android.parser.model.PriceList;
import com.zentarel.android.util.Constants;
import com.zentarel.android.util.HttpRequest;
import com.zentarel.android.util.Logger;
import com.zentarel.android.util.NetworkOperatorInfo;
import com.zentarel.android.util.Request;

import java.lang.ref.WeakReference;

import org.json.JSONException;

public class PurchaseStatusChecker {

	private static final String ACCESS_CHANNEL_KEY = "accesschannel";
	private static final String MCC_MNC_KEY = "mccmnc";
	private static final String API_KEY_PARAM = "apikey";
	
	/**
	 * Counts all attempts, not retries after the first, and the attempts run back to back with no
	 * pause.
	 */
	private static final int RETRY_LIMIT = 3;
	
	// fields
	private String apiKey;
	/**
	 * The weak field does not keep the context alive; its get() is read once per check(), when the
	 * request is built.
	 */
	private WeakReference contextRef;
	
	private Checker simChecker;
	private Checker connectionChecker;
	private Checker operatorChecker;
	private Checker airplaneModeChecker;
	private String priceListResponse;

	private static final String PACKAGES_URL = "https://api.payments.example/api/payment/1_2/packages/";
	
	// constructors
	public PurchaseStatusChecker(String apiKey, Context context) {
		this.apiKey = apiKey;
		this.contextRef = new WeakReference(context);
		
		simChecker = new SimChecker(context);
		connectionChecker = new ConnectivityChecker(context);
		operatorChecker = new OperatorChecker(context);
		airplaneModeChecker = new AirplaneModeChecker(context);
	}
	
	public int check() {
		// verify SIM state
		if (!this.simChecker.isAvailable()) {
			return PurchaseManager.SIM_CARD_NOT_PRESENT;
		}
		
		// airplane mode cuts both the connection and the operator, so it is told first
		if (!this.airplaneModeChecker.isAvailable()) {
			return PurchaseManager.IS_IN_AIRPLANE_MODE;
		}
		
		// verify Internet connection
		if (!this.connectionChecker.isAvailable()) {
			return PurchaseManager.INTERNET_NOT_AVAILABLE;
		}
		
		// verify the operator's MCC and MNC
		if (!this.operatorChecker.isAvailable()) {
			return PurchaseManager.MCC_AND_MNC_NOT_AVAILABLE;
		}
		
		// get parameters
		Request request = new HttpRequest((Context)contextRef.get(), PACKAGES_URL);

		String mcc = NetworkOperatorInfo.getMcc();
		String mnc = NetworkOperatorInfo.getMnc();
		
		Logger.logDebugWithTag("Sending parameters MCC=" + mcc + ", MNC=" + mnc , "PurchaseManager");
		
		request.addEntry(API_KEY_PARAM, apiKey);
		// Sent as one joined value, so MCC 262 and MNC 01 go out as 26201.
		request.addEntry(MCC_MNC_KEY, mcc + mnc);
		request.addEntry(ACCESS_CHANNEL_KEY, "android");
		
		// The request and its three entries are built once before the loop and reused by every
		// attempt.
		for (int i = 0; i < RETRY_LIMIT; i++) {
			try {
				request.setMethod(Request.METHOD_GET);
				final String response = request.execute();

				// A null or empty answer, or one the parser turns into null, falls through and
				// counts as a failed attempt.
				if(!TextUtils.isEmpty(response)) {
					Logger.logVerbose(response);
					
					PriceList priceList = ResponseParser.parsePriceList(response);
					if(priceList != null) {
						
						String status = priceList.getStatus();
						Logger.logDebugWithTag("Received info with status: " + status, "PurchaseManager");
						
						if (status.equals(Constants.API_ACCEPTED)) {
							priceListResponse = response;
							// Only this branch writes the field, so any other result leaves an
							// earlier accepted answer in place.
							return PurchaseManager.SERVICE_AVAILABLE;
						} else if (status.equals(Constants.SERVICE_STATE_UNEXISTING)) {
							// Each non-accepted status, recognised or not, ends check() at once;
							// only exceptions and empty or unparsable answers lead to another
							// attempt.
							return PurchaseManager.SERVICE_DOES_NOT_EXIST;
						} else if (status.equals(Constants.SERVICE_STATE_DISABLED)) {
							return PurchaseManager.SERVICE_DISABLED;
						} else if (status.equals(Constants.SERVICE_STATE_UNSUPPORTED_MNO)) {
							return PurchaseManager.UNSUPPORTED_MNO;
						} else if (status.equals(Constants.SERVICE_STATE_UNSUPPORTED_COUNTRY)) {
							return PurchaseManager.COUNTRY_NOT_SUPPORTED;
						} else {
							// unrecognized status
							return PurchaseManager.SERVICE_UNAVAILABLE;
						}
					}
				}

			} catch (JSONException e) {
				Logger.logDebugWithTag("Error during response parsing.", "PurchaseManager");
				Logger.logException(e);
			} catch (Exception e) {
				// Matched by simple class name; this case returns at once, since further attempts
				// on the same thread would throw again.
				if (e.getClass().getSimpleName().equals("NetworkOnMainThreadException")) {
					return PurchaseManager.NETWORK_ON_MAIN_THREAD;
				} else {
					Logger.logDebugWithTag("Unexpected exception.", "PurchaseManager");
					Logger.logException(e);
				}
			}

			Logger.logDebugWithTag("Try #" + (i + 1) + " (of " + RETRY_LIMIT
					+ ") failed.", "PurchaseManager");
		}
		// Reached only when all RETRY_LIMIT attempts end in an exception or in an empty or
		// unparsable answer.
		return PurchaseManager.SERVICE_UNAVAILABLE;
	}

	/**
	 * The packages answer of the last check that returned 0, else null.
	 */
	public String getPriceListResponse() {
		return priceListResponse;
	}
}
