package com.talrono.android.api.data;

/**
 * A merchant's names: the one shown to the payer and the one on their statement.
 */
public class MerchantDetails extends BaseData {

	/**
	 * Gson fills these by field name, so the names must match the server's JSON keys.
	 */
	private String tradingName;
	private String appearsOnStatementAs;

	public String getTradingName() {
		return tradingName;
	}

	public String getAppearsOnStatementAs() {
		return appearsOnStatementAs;
	}
}
