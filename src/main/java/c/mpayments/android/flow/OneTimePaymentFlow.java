/*
 * Runs a one-time purchase. start first looks for a stored pending transaction, and when there is
 * none it checks availability and fetches the price list on a worker thread. Back on the main
 * thread it saves that list under the api key and shows the package dropdown. pay then sends a
 * purchase request on a worker thread, and the inherited pay(answer, response) sends the SMS,
 * stores the transaction and polls it. The request field is set in start, and every later step
 * reads it. OfflinePaymentFlow reads the saved lists back from the same preferences file.
 */
package c.mpayments.android.flow;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.mpayments.android.PurchaseManager;
import app.mpayments.android.PurchaseRequest;
import app.mpayments.android.PurchaseResponse;
import app.mpayments.android.PurchaseStatusChecker;
import c.mpayments.android.parser.ResponseParser;
import c.mpayments.android.parser.model.PriceEntry;
import c.mpayments.android.parser.model.PriceList;
import com.zentarel.android.util.HttpRequest;
import com.zentarel.android.util.Logger;
import com.zentarel.android.util.MiscUtils;
import com.zentarel.android.util.NetworkOperatorInfo;
import com.zentarel.android.util.Request;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A one-time purchase: the availability check and price list, the user's choice of a package,
 * the purchase request, its SMS and the polling of its transaction. The price list is kept for the
 * offline flow of the same api key.
 */
public class OneTimePaymentFlow extends PaymentFlow {

	/**
	 * Keys are api keys and values are the raw price list JSON, each saved over the one before.
	 */
	public static final String PRICE_LISTS_PREFS = "c.mpayments.android.price_lists";

	private static final String PURCHASE_URL = "https://api.payments.example/api/payment/1_2/purchase/";

	public OneTimePaymentFlow(Activity activity) {
		super(activity);
	}

	@Override
	public void start(final PurchaseRequest request) {
		this.request = request;
		// When it returns true the stored transaction is being polled in place of this flow, so
		// nothing more is started here.
		if (handlePendingTransaction(PurchaseManager.isPendingTransactionHandlingEnabled())) {
			return;
		}
		showProgress("loading", "wait");
		// The worker thread keeps the application context, not the activity, because the activity
		// can be replaced while the thread runs.
		final Context context = activity.getApplicationContext();
		background(() -> {
			PurchaseStatusChecker checker = new PurchaseStatusChecker(request.getApiKey(), context);
			final int status = checker.check();
			final String priceList = checker.getPriceListResponse();
			// post runs the rest on the main thread and drops it if the flow was disposed in the
			// meantime, so a closed screen is never redrawn.
			post(() -> {
				if (status != PurchaseManager.SERVICE_AVAILABLE) {
					showCheckFailure(status);
					return;
				}
				// The list is saved only when the check succeeds, and it is saved before parsing;
				// commit writes it to disk before returning.
				activity.getSharedPreferences(PRICE_LISTS_PREFS, Context.MODE_PRIVATE).edit()
						.putString(request.getApiKey(), priceList).commit();
				showPriceChoice(parsePriceList(priceList));
			});
		});
	}

	protected static PriceList parsePriceList(String priceList) {
		try {
			// A null string gives null without parsing; malformed JSON is logged and also gives
			// null.
			return priceList == null ? null : ResponseParser.parsePriceList(priceList);
		} catch (JSONException e) {
			Logger.logException(e);
			return null;
		}
	}

	/**
	 * The packages in a dropdown, preselected by the request's package index, else by its price
	 * among the prices without VAT, else with VAT; pay buys the chosen one, cancel ends the flow.
	 */
	protected void showPriceChoice(final PriceList priceList) {
		// Preselection tries, in order, the request's package index, the price among the first
		// amounts, and the price among the second amounts; a negative value moves on to the next
		// step.
		int index = request.getPackageIndex().intValue();
		if (index < 0) {
			index = MiscUtils.indexOfFirstAmount(request.getPrice(), priceList);
		}
		if (index < 0) {
			index = MiscUtils.indexOfSecondAmount(request.getPrice(), priceList);
		}
		// The clamp keeps the selection inside the list. For example, with 2 packages, -1 becomes
		// 0 and 5 becomes 1.
		final int selection = Math.max(0, Math.min(index, priceList.getFirstEntries().size() - 1));
		show(() -> {
			LinearLayout layout = newScreen();
			addText(layout, request.getTitleString() != null ? request.getTitleString() : priceList.getItemName());
			final Spinner spinner = new Spinner(activity, Spinner.MODE_DROPDOWN);
			// The texts follow the order of the first entries, so a spinner position indexes
			// getFirstEntries directly.
			ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, packageTexts(priceList));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setBackgroundDrawable(states("dropdown"));
			spinner.setSelection(selection);
			layout.addView(spinner);
			addText(layout, text("phone_bill"));
			addText(layout, text("terms_and_conditions"));
			LinearLayout buttons = addRow(layout);
			// The position is read when the button is clicked, so a change the user makes after
			// the screen is shown is the one that gets paid.
			addButton(buttons, "pay", "left_btn", v -> pay(priceList, spinner.getSelectedItemPosition()));
			addButton(buttons, "no", "right_btn", v -> purchaseListener.onPurchaseCanceled(newResponse()));
		});
	}

	private String[] packageTexts(PriceList priceList) {
		String[] texts = new String[priceList.getFirstEntries().size()];
		for (int i = 0; i < texts.length; i++) {
			PriceEntry entry = (PriceEntry) priceList.getFirstEntries().get(i);
			// For example, item amount 250, item name "gold coins" and amount 1.99 in EUR give
			// "250 gold coins - 1.99 EUR".
			texts[i] = entry.getItemAmount() + " " + priceList.getItemName() + " - " + price(entry, priceList);
			// The second entries can be fewer than the first, so the bracketed second price is
			// added only where an entry exists at the same index.
			if (i < priceList.getSecondEntries().size()) {
				texts[i] += " (" + price((PriceEntry) priceList.getSecondEntries().get(i), priceList) + " " + text("pay_vat") + ")";
			}
		}
		return texts;
	}

	private static String price(PriceEntry entry, PriceList priceList) {
		// Locale.US fixes the decimal point whatever the device locale is, so 2.37 never shows as
		// "2,37".
		return String.format(Locale.US, "%.2f %s", entry.getAmount(), priceList.getCurrency());
	}

	protected PurchaseResponse newResponse(PriceList priceList, PriceEntry entry) {
		PurchaseResponse response = newResponse();
		response.setItemName(priceList.getItemName());
		response.setItemAmount(entry.getItemAmount());
		response.setCurrency(priceList.getCurrency());
		// The reported price is the first entry's amount, the same amount that is sent in the
		// purchase request.
		response.setPrice(entry.getAmount().doubleValue());
		return response;
	}

	/**
	 * Asks the server for a transaction of the chosen package, then pays it by SMS.
	 */
	protected void pay(PriceList priceList, int index) {
		final PriceEntry entry = (PriceEntry) priceList.getFirstEntries().get(index);
		final PurchaseResponse response = newResponse(priceList, entry);
		showProgress("processing1", "purchase_wait");
		final Context context = activity.getApplicationContext();
		background(() -> {
			Request purchase = new HttpRequest(context, PURCHASE_URL);
			purchase.addEntry("apikey", request.getApiKey());
			// The operator code is sent as one string that joins the two values
			// NetworkOperatorInfo holds.
			purchase.addEntry("mccmnc", NetworkOperatorInfo.getMcc() + NetworkOperatorInfo.getMnc());
			purchase.addEntry("amount", String.valueOf(entry.getAmount()));
			purchase.addEntry("clientid", request.getClientId());
			purchase.addEntry("info", request.getInfo());
			purchase.addEntry("test", String.valueOf(request.isTestModeEnabled()));
			// send gives null when the request or its JSON fails, and pay then shows the purchase
			// as failed.
			final JSONObject answer = send(purchase);
			post(() -> pay(answer, response));
		});
	}
}
