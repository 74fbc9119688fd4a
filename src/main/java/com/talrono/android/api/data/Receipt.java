/*
 * Carries one receipt as Gson reads it from the server, with getters for the screens.
 */
package com.talrono.android.api.data;

/**
 * A receipt the payment API gave for a payment, pre-auth or collection.
 */
public class Receipt extends BaseData {

	String receiptId;
	String merchantName;
	float amount;
	float netAmount;
	String createdAt;
	CardDetails cardDetails;
	/**
	 * transient keeps the raw text out of Gson's reading and writing, so only setRawReceipt fills
	 * it.
	 */
	transient String rawReceipt;

	public String getReceiptId() {
		return receiptId;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public float getAmount() {
		return amount;
	}

	public float getNetAmount() {
		return netAmount;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public CardDetails getCardDetails() {
		return cardDetails;
	}

	public String getRawReceipt() {
		return rawReceipt;
	}

	public void setRawReceipt(String rawReceipt) {
		this.rawReceipt = rawReceipt;
	}
}
