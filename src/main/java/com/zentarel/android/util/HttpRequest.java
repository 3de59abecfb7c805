/*
 * Builds and sends one HTTP request to the payment server, then keeps the answer's code and
 * message. Callers add key/value parameters, choose GET or POST and an optional bearer token, then
 * call execute(). A GET carries the parameters in the URL's query, while a POST sends them as a
 * form body to the bare URL. getResponseCode() and getResponseMessage() are 0 and null until
 * execute() has run.
 */
package com.zentarel.android.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A request to the payment server over HttpURLConnection. The system property BASE_URL_PROPERTY,
 * read when the request is made, replaces the server's base URL (e.g. with a local server).
 */
public class HttpRequest implements Request {

	public static final String BASE_URL = "https://api.payments.example";
	public static final String BASE_URL_PROPERTY = "mpayments.base_url";

	private static final int TIMEOUT_MS = 10000;

	private final String url;
	private final List entries = new ArrayList();
	private String method = "GET";
	private String token;
	private int responseCode;
	private String responseMessage;

	public HttpRequest(Context context, String url) {
		this.url = url;
	}

	/**
	 * Sends the request and returns the body of the answer; getResponseCode() then gives its HTTP code.
	 */
	@Override
	public String execute() throws IOException {
		boolean post = method.equals("POST");
		// A POST goes to the URL without the query, because its parameters travel in the body
		// instead.
		HttpURLConnection connection = (HttpURLConnection) new URL(post ? getBaseUrl() : getUrl()).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		connection.setRequestMethod(method);
		if (token != null) {
			connection.setRequestProperty("Authorization", "Bearer " + token);
		}
		if (post) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(getQuery().getBytes("UTF-8"));
			out.close();
		}
		responseCode = connection.getResponseCode();
		responseMessage = connection.getResponseMessage();
		// HttpURLConnection throws on getInputStream() for error codes, so codes of 400 and up
		// read the error stream; that stream may be null, which then gives an empty body.
		InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
		String body = in == null ? "" : read(in);
		connection.disconnect();
		return body;
	}

	@Override
	public String getResponseMessage() {
		return responseMessage;
	}

	@Override
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * The parameters, each a String[] of key and value.
	 */
	@Override
	public List getEntries() {
		// Returns the live list itself, so changes the caller makes to it change what is sent.
		return entries;
	}

	/**
	 * Adds a parameter; one whose value is null is not sent.
	 */
	@Override
	public void addEntry(String key, String value) {
		entries.add(new String[] {key, value});
	}

	@Override
	public String getUrl() {
		String query = getQuery();
		return query.length() == 0 ? getBaseUrl() : getBaseUrl() + "?" + query;
	}

	@Override
	public void updateEntry(String key, String value) {
		// Only the first entry with the key changes, and if none matches the pair is appended.
		// Setting null on an existing key drops it from the query.
		for (int i = 0; i < entries.size(); i++) {
			String[] entry = (String[]) entries.get(i);
			if (entry[0].equals(key)) {
				entry[1] = value;
				return;
			}
		}
		addEntry(key, value);
	}

	/**
	 * Sends a GET for METHOD_GET, a POST for METHOD_POST.
	 */
	@Override
	public void setMethod(int method) {
		// Any value other than METHOD_POST gives GET.
		this.method = method == METHOD_POST ? "POST" : "GET";
	}

	@Override
	public void setToken(String token) {
		this.token = token;
	}

	private String getBaseUrl() {
		String base = System.getProperty(BASE_URL_PROPERTY);
		// E.g. with the property set to a local server's base, BASE_URL plus "/prices" becomes
		// that base plus "/prices"; urls that don't start with BASE_URL are kept unchanged.
		if (base != null && url.startsWith(BASE_URL)) {
			return base + url.substring(BASE_URL.length());
		}
		return url;
	}

	private String getQuery() {
		StringBuilder query = new StringBuilder();
		try {
			for (int i = 0; i < entries.size(); i++) {
				String[] entry = (String[]) entries.get(i);
				if (entry[1] == null) {
					continue;
				}
				if (query.length() > 0) {
					query.append('&');
				}
				// E.g. entries (a,1), (b,null), (c,"x y") give "a=1&c=x+y". Java guarantees the
				// UTF-8 encoding, so the wrapping catch is not reached for a missing charset.
				query.append(URLEncoder.encode(entry[0], "UTF-8")).append('=').append(URLEncoder.encode(entry[1], "UTF-8"));
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return query.toString();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
