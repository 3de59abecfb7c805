/*
 * Turns the server's JSON answer strings into PriceList and SubscriptionResponse objects. In each
 * answer only "status" is required, and its absence throws JSONException. Every other top-level
 * field falls back to null or 0, and both package arrays go through parseEntries.
 */
package c.mpayments.android.parser;

import c.mpayments.android.parser.model.PriceEntry;
import c.mpayments.android.parser.model.PriceList;
import c.mpayments.android.parser.model.SubscriptionResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the payment server's JSON answers.
 */
public final class ResponseParser {

	public static PriceList parsePriceList(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		return new PriceList(json.getString("status"), json.optString("itemName", null), json.optString("currency", null),
				parseEntries(json.optJSONArray("first")), parseEntries(json.optJSONArray("second")));
	}

	public static SubscriptionResponse parseSubscriptionResponse(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		return new SubscriptionResponse(json.getString("status"), json.optString("name", null), json.optDouble("price", 0),
				json.optString("currency", null), json.optInt("interval", 0), json.optString("shortcode", null),
				json.optString("stopKeyword", null));
	}

	private static List parseEntries(JSONArray array) throws JSONException {
		List entries = new ArrayList();
		// A missing array gives an empty list, not null, so callers can iterate either list
		// without a check.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject entry = array.getJSONObject(i);
			// All four fields are required, so one package lacking any of them throws and fails
			// the whole answer. E.g. amount 1.19, itemAmount 10, shortcode "8080" and keyword
			// "PAY10" give a PriceEntry of those four values.
			entries.add(new PriceEntry(Double.valueOf(entry.getDouble("amount")), entry.getInt("itemAmount"),
					entry.getString("shortcode"), entry.getString("keyword")));
		}
		return entries;
	}
}
