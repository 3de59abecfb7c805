/*
 * Creates typefaces from asset files once per path and then hands out the shared instance,
 * guarding the shared table with its own lock.
 */
package com.zentarel.android.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache {

	private static final Hashtable typefaceCache = new Hashtable();
	private static final String TAG = "Typefaces";

	public static Typeface getTypeface(Context context, String assetPath) {
		synchronized (typefaceCache) {
			if (!typefaceCache.containsKey(assetPath)) {
				try {
					final Typeface typeface = Typeface.createFromAsset(
							context.getAssets(), assetPath);
					typefaceCache.put(assetPath, typeface);
				} catch (Exception e) {
					Logger.logDebugWithTag("Could not get typeface '"
							+ assetPath + "' because " + e.getMessage(), TAG);
					// Failures are not stored, so a bad path is retried and logged on every call.
					return null;
				}
			}
			return (Typeface) typefaceCache.get(assetPath);
		}
	}
}
