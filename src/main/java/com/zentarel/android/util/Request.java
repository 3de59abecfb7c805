package com.zentarel.android.util;

import java.io.IOException;
import java.util.List;

/**
 * HttpRequest is the implementation of this interface.
 */
public interface Request {

	/**
	 * Callers reach the answer, its HTTP code and message, the entries and the URL only through this interface.
	 */
	public String execute() throws IOException;

	public String getResponseMessage();

	public int getResponseCode();

	public List getEntries();

	public void addEntry(String key, String value);

	public String getUrl();


	/**
	 * Both method values are fixed numbers; any code that stores them depends on 1 and 2.
	 */
	public static final int METHOD_GET = 1;
	public static final int METHOD_POST = 2;

    /**
     * In HttpRequest, this replaces the value of the first entry with this key, or adds the entry
     * if none exists.
     */
    public void updateEntry(String key, String value);

    public void setMethod(int method);

    public void setToken(String token);
}
