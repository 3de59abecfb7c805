/*
 * Static helpers with no shared state: dp-to-pixel conversion, finding an amount in either entry
 * list of a price list, moving a view's scrollbar to the left, a permission check, and cleaning,
 * checking and normalising phone numbers against the calling code of the current network's
 * country.
 */
package com.zentarel.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

import java.lang.reflect.Method;

import c.mpayments.android.parser.model.PriceEntry;
import c.mpayments.android.parser.model.PriceList;

public final class MiscUtils {

	public static final String TAG = "Utils";

	/**
	 * The cast truncates the float result, so 3 dp at density 1.5 gives 4.5 and returns 4.
	 */
	public static int dpToPx(Context c, float dp) {
        Resources r = c.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}

	/**
	 * Matches exactly under Double.compare and returns the first matching index, or -1 for a null
	 * list or no match; a null amount throws.
	 */
	public static int indexOfFirstAmount(Double amount, PriceList list) {
		if (list == null) {
			return -1;
		}
		for (int i = 0; i < list.getFirstEntries().size(); i++) {
			if (Double.compare(((PriceEntry)list.getFirstEntries().get(i)).getAmount().doubleValue(), amount.doubleValue()) == 0) {
				return i;
			}
		}
		return -1;
	}


	public static int indexOfSecondAmount(Double amount, PriceList list) {
		if (list == null) {
			return -1;
		}
		for (int i = 0; i < list.getSecondEntries().size(); i++) {
			if (Double.compare(((PriceEntry)list.getSecondEntries().get(i)).getAmount().doubleValue(), amount.doubleValue()) == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Because the method is looked up by reflection, a view class without it causes only a debug
	 * log, not a crash.
	 */
	public static void setScrollbarLeft(View view) {
		// Compatibility code
		try {
			Method method = view.getClass().getMethod("setVerticalScrollbarPosition",
					new Class[] {Integer.TYPE});
			method.invoke(view, new Object[] {Integer.valueOf(View.SCROLLBAR_POSITION_LEFT)});
		} catch (Exception ex) {
			Logger.logDebugWithTag("Cannot display scroll bar on LEFT side.", TAG);
		}
	}

	/**
	 * Only PERMISSION_DENIED gives false; any other result counts as granted.
	 */
	public static boolean hasPermission(String permissionName, Context ctx) {
        if (ctx.getPackageManager().checkPermission(
                permissionName, ctx.getPackageName()) == PackageManager.PERMISSION_DENIED) {
            return false;
        }
        return true;
    }

	/**
	 * Keeps digits and a plus sign only in first position, so "+1 (23)+4" gives "+1234".
	 */
	public static String digitsOnly(String input) {
		String digitsOnly = "";
		for (int i = 0; i < input.length(); i++) {
			String c = input.substring(i, i + 1);
			if (c.equals("+") && i == 0) {
				digitsOnly = digitsOnly + c;
			} else if ("0123456789".indexOf(c) > -1) {
				digitsOnly = digitsOnly + c;
			}
		}
		return digitsOnly;
	}


	public static boolean isValidPhone(String phone) {
		boolean isValid = true;

		// Requires an optional plus, then any one character, then digits only, with a total length
		// of 5 to 25.
		if (!phone.matches("\\+?.[0-9]*") || phone.length() < 5 || phone.length() > 25) {
			isValid = false;
		}
		return isValid;
	}

	/**
	 * With calling code "44", both "0044 123" and "0123" pass through the steps below to give
	 * "44123", provided the input has no spaces. Returns null when the country has no known code.
	 */
	public static String normalizePhone(String phone) {
		String mobileCode = CountryCodes.getCallingCode(Integer.parseInt(NetworkOperatorInfo.getMobileCountryCode()));
		if (mobileCode == null) {
			return null;
		}
		if (phone.startsWith("00")) {
			phone = phone.substring(2);
		}
		phone = phone.replace("+", "");
		if (phone.startsWith(mobileCode)) {
			phone = phone.substring(mobileCode.length());
		}
		if (phone.startsWith("0")) {
			phone = phone.substring(1);
		}
		mobileCode = mobileCode + phone;
		return mobileCode;
	}
}
