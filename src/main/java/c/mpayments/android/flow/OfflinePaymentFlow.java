package c.mpayments.android.flow;

import android.app.Activity;
import android.content.Context;

import app.mpayments.android.PurchaseManager;
import app.mpayments.android.PurchaseRequest;
import c.mpayments.android.parser.model.PriceEntry;
import c.mpayments.android.parser.model.PriceList;
import com.zentarel.android.util.Constants;

/**
 * A one-time purchase with no data connection: the price list that the last online flow stored for
 * the api key, and the chosen package's keyword by SMS to its shortcode. With no way to poll, the
 * outcome is pending.
 */
public class OfflinePaymentFlow extends OneTimePaymentFlow {

	public OfflinePaymentFlow(Activity activity) {
		super(activity);
	}

	@Override
	public void start(PurchaseRequest request) {
		this.request = request;
		// This is null when no online flow stored a list for this api key, and also when the
		// stored text does not parse.
		PriceList priceList = parsePriceList(activity.getSharedPreferences(PRICE_LISTS_PREFS, Context.MODE_PRIVATE)
				.getString(request.getApiKey(), null));
		if (priceList == null) {
			// The missing list is reported as the no-internet failure, whose ok reports the
			// purchase failed.
			showCheckFailure(PurchaseManager.INTERNET_NOT_AVAILABLE);
		} else {
			showPriceChoice(priceList);
		}
	}

	@Override
	protected void pay(PriceList priceList, int index) {
		PriceEntry entry = (PriceEntry) priceList.getFirstEntries().get(index);
		boolean sent = sendSms(entry.getShortcode(), entry.getKeyword());
		showOutcome(newResponse(priceList, entry), sent ? Constants.TRANSACTION_PENDING : Constants.TRANSACTION_FAILED);
	}
}
