package com.talrono.android.api.data;

import com.google.gson.Gson;
import com.talrono.android.api.exception.TooLongException;

import java.util.Locale;

/**
 * Base of every request and response: the Gson that reads and writes them, and the value helpers
 * the screens share.
 */
public class BaseData {
	/**
	 * One shared Gson: Gson instances are thread-safe, so the worker threads can use it together.
	 */
	private static final Gson GSON = new Gson();

	public Gson getGson() {
		return GSON;
	}

	/**
	 * Null, empty or white-space-only text is blank.
	 */
	public static boolean isBlank(CharSequence value) {
		return value == null || value.toString().trim().length() == 0;
	}

	/**
	 * An amount of zero is blank.
	 */
	public static boolean isBlank(float value) {
		return value == 0;
	}

	/**
	 * Reads the digits of a value such as an id typed with spaces or dashes; 0 when there are none
	 * or too many for an int.
	 */
	public static int makeInt(String value) {
		try {
			// Example: "12-34 56" reads as 123456, and "-5" as 5; null, "" or digits past the int
			// range, such as 3000000000, give 0.
			return Integer.parseInt(value.replaceAll("\\D", ""));
		} catch (Exception e) {
			return 0;
		}
	}

	public static String formatPricePounds(float amount) {
		// Locale.UK fixes the decimal point: 3.5 shows as £3.50 on any device.
		return String.format(Locale.UK, "£%.2f", amount);
	}

	/**
	 * Throws when the value has more than max characters; with trim, surrounding white space is not
	 * counted. A null value always fits.
	 */
	public void checkMaxLength(String field, CharSequence value, int max, boolean trim) throws TooLongException {
		if (value == null) return;
		String text = trim ? value.toString().trim() : value.toString();
		if (text.length() > max) throw new TooLongException(field, max);
	}
}
