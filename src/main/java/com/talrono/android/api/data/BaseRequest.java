package com.talrono.android.api.data;

/**
 * Base of the requests sent to the payment API; each is sent as its own JSON.
 */
public class BaseRequest extends BaseData {

	/**
	 * Reads an amount as typed ("12.50") or as shown ("£12.50"); 0 when it is not a number.
	 */
	public static float makeFloat(String amount) {
		try {
			// Example: "£1,250.00" reads as 1250.0; null or "abc" give 0.
			return Float.parseFloat(amount.replace("£", "").replace(",", "").trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public String toJson() {
		return getGson().toJson(this);
	}
}
