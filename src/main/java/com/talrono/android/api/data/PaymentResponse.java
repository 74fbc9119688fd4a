/*
 * Parses a raw receipt JSON string into a payment response using the inherited Gson instance, then
 * keeps that same unparsed text on the result.
 */
package com.talrono.android.api.data;

public class PaymentResponse extends Receipt {
	public static final String RECEIPT_ID = "receiptId";
	public static final String AMOUNT = "amount";
	public static final String RAW_RECEIPT = "RawReceipt";
	public static final String MERCHANT_NAME = "MerchantName";

	public static PaymentResponse create(String rawReceipt) {
		// A blank instance is built only to reach getGson().
		PaymentResponse result = new PaymentResponse().getGson().fromJson(rawReceipt, PaymentResponse.class);
		result.setRawReceipt(rawReceipt);

		return result;
	}

	public Receipt getReceipt() {
		return this;
	}
	
	@Override
	public CardDetails getCardDetails() {
		return cardDetails;
	}
}
