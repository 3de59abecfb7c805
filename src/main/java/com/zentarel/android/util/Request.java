package com.zentarel.android.util;

import java.io.IOException;
import java.util.List;

public interface Request {

	/**
	 * Callers reach the title, description, code, items and URL only through this interface.
	 */
	public String getTitle() throws IOException;

	public String getDescription();

	public int getCode();

	public List getItems();

	public void addEntry(String key, String value);

	public String getUrl();


	/**
	 * Both type values are fixed numbers; any code that stores them depends on 1 and 2.
	 */
	public static final int TYPE_PRIMARY = 1;
	public static final int TYPE_SECONDARY = 2;

    public void updateEntry(String key, String value);

    public void setStatus(int statusResponse);

    public void setToken(String token);
}
