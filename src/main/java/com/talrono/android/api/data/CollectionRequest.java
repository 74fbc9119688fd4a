package com.talrono.android.api.data;

import android.content.Context;

/**
 * Collects an amount of a pre-auth, named by its receipt id.
 */
public class CollectionRequest extends BaseRequest {

	/**
	 * Gson sends these by field name, so renaming one changes the JSON the server gets.
	 */
	private String receiptId;
	private float amount;
	private String yourPaymentReference;

	public CollectionRequest(Context ctx, String receiptId, float amount, String paymentReference) {
		this.receiptId = receiptId;
		this.amount = amount;
		this.yourPaymentReference = paymentReference;
	}
}
