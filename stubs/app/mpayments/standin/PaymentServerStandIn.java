package app.mpayments.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the payment server, not the real service: a local HTTP server on 127.0.0.1 that
 * answers the library's requests from what a test or the example registers (services and their
 * packages, supported operators, subscriptions, texts). Every transaction stays PENDING (unpaid)
 * until the caller's own markPaid or markFailed.
 */
public class PaymentServerStandIn {

	private final HttpServer server;
	private final Map<String, JSONObject> services = new HashMap<>();
	private final Set<String> disabled = new HashSet<>();
	private final Set<String> countries = new HashSet<>();
	private final Set<String> operators = new HashSet<>();
	private final Map<String, JSONObject> subscriptions = new HashMap<>();
	private final Map<String, JSONObject> texts = new HashMap<>();
	private final Map<String, Map<String, String>> transactions = new HashMap<>();
	private String lastTransactionId;

	public PaymentServerStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The base URL to set as the library's HttpRequest.BASE_URL_PROPERTY. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void addOperator(String mcc, String mnc) {
		countries.add(mcc);
		operators.add(mcc + mnc);
	}

	public synchronized void addService(String apiKey, String itemName, String currency) throws JSONException {
		services.put(apiKey, new JSONObject().put("itemName", itemName).put("currency", currency)
				.put("first", new JSONArray()).put("second", new JSONArray()));
	}

	/** A package of the service: its price without and with VAT, its item amount and its SMS. */
	public synchronized void addPackage(String apiKey, double amount, double amountWithVat, int itemAmount,
			String shortcode, String keyword) throws JSONException {
		JSONObject service = services.get(apiKey);
		service.getJSONArray("first").put(entry(amount, itemAmount, shortcode, keyword));
		service.getJSONArray("second").put(entry(amountWithVat, itemAmount, shortcode, keyword));
	}

	public synchronized void disable(String id) {
		disabled.add(id);
	}

	public synchronized void addSubscription(String id, String name, double price, String currency, int interval,
			String shortcode, String keyword, String stopKeyword) throws JSONException {
		subscriptions.put(id, new JSONObject().put("name", name).put("price", price).put("currency", currency)
				.put("interval", interval).put("shortcode", shortcode).put("keyword", keyword)
				.put("stopKeyword", stopKeyword));
	}

	public synchronized void addText(String locale, String name, String text) throws JSONException {
		if (!texts.containsKey(locale)) {
			texts.put(locale, new JSONObject());
		}
		texts.get(locale).put(name, text);
	}

	public synchronized String getLastTransactionId() {
		return lastTransactionId;
	}

	/** The parameters of the request that made the transaction, and its "status". */
	public synchronized Map<String, String> getTransaction(String transactionId) {
		return transactions.get(transactionId);
	}

	public synchronized void markPaid(String transactionId) {
		transactions.get(transactionId).put("status", "SUCCESS");
	}

	public synchronized void markFailed(String transactionId) {
		transactions.get(transactionId).put("status", "FAILED");
	}

	private static JSONObject entry(double amount, int itemAmount, String shortcode, String keyword) throws JSONException {
		return new JSONObject().put("amount", amount).put("itemAmount", itemAmount).put("shortcode", shortcode)
				.put("keyword", keyword);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String[] path = exchange.getRequestURI().getPath().split("/");
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			String joined = exchange.getRequestURI().getPath();
			if (joined.startsWith("/api/payment/1_2/packages")) {
				String status = status(services.containsKey(query.get("apikey")), query.get("apikey"), query.get("mccmnc"), "ACCEPTED");
				JSONObject answer = status.equals("ACCEPTED") ? new JSONObject(services.get(query.get("apikey")).toString()) : new JSONObject();
				reply(exchange, 200, answer.put("status", status));
			} else if (joined.startsWith("/api/payment/1_2/purchase")) {
				String status = status(services.containsKey(query.get("apikey")), query.get("apikey"), query.get("mccmnc"), "ACCEPTED");
				JSONArray packages = status.equals("ACCEPTED") ? services.get(query.get("apikey")).getJSONArray("first") : new JSONArray();
				for (int i = 0; i < packages.length(); i++) {
					JSONObject entry = packages.getJSONObject(i);
					if (entry.getDouble("amount") == Double.parseDouble(query.get("amount"))) {
						reply(exchange, 200, transaction(query, entry.getString("shortcode"), entry.getString("keyword")));
						return;
					}
				}
				reply(exchange, 200, new JSONObject().put("status", status.equals("ACCEPTED") ? "FAILED" : status));
			} else if (joined.startsWith("/api/payment/1_2/transaction/") && transactions.containsKey(path[5])) {
				reply(exchange, 200, new JSONObject().put("status", transactions.get(path[5]).get("status")));
			} else if (joined.startsWith("/1/api/android/subscription/") && path.length >= 6) {
				JSONObject subscription = subscriptions.get(path[5]);
				String status = status(subscription != null, path[5], query.get("mcc") + query.get("mnc"), "OK");
				if (path.length == 6) {
					JSONObject answer = status.equals("OK") ? new JSONObject(subscription.toString()) : new JSONObject();
					answer.remove("keyword");
					reply(exchange, 200, answer.put("status", status));
				} else if (status.equals("OK")) {
					reply(exchange, 200, transaction(query, subscription.getString("shortcode"), subscription.getString("keyword")));
				} else {
					reply(exchange, 200, new JSONObject().put("status", status));
				}
			} else if (joined.startsWith("/localization/getall/") && path.length == 5) {
				if (texts.containsKey(path[3])) {
					reply(exchange, 200, texts.get(path[3]));
				} else {
					reply(exchange, 204, null);
				}
			} else {
				reply(exchange, 404, new JSONObject().put("status", "NOT_FOUND"));
			}
		} catch (JSONException | RuntimeException e) {
			reply(exchange, 500, null);
		}
	}

	/** The status word for a service or subscription on an operator ("mcc" + "mnc"). */
	private String status(boolean known, String id, String mccmnc, String ok) {
		if (!known) {
			return "UNEXISTING";
		} else if (disabled.contains(id)) {
			return "DISABLED";
		} else if (mccmnc == null || mccmnc.length() < 3 || !countries.contains(mccmnc.substring(0, 3))) {
			return "UNSUPPORTED_COUNTRY";
		} else if (!operators.contains(mccmnc)) {
			return "UNSUPPORTED_MNO";
		}
		return ok;
	}

	private JSONObject transaction(Map<String, String> query, String shortcode, String keyword) throws JSONException {
		lastTransactionId = "T" + (transactions.size() + 1);
		query.put("status", "PENDING");
		transactions.put(lastTransactionId, query);
		return new JSONObject().put("status", "ACCEPTED").put("transactionId", lastTransactionId)
				.put("shortcode", shortcode).put("message", keyword + " " + lastTransactionId);
	}

	private static Map<String, String> query(String rawQuery) throws UnsupportedEncodingException {
		Map<String, String> query = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
		}
		return query;
	}

	private static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
