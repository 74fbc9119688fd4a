package com.talrono.android.api.data;

import java.util.List;

/**
 * One page of a consumer's receipts, newest first.
 */
public class ListReceiptsResponse extends BaseData {

	/**
	 * Filled by Gson from the field named receipts, so the name must match the server's JSON.
	 */
	private List<Receipt> receipts;

	public List<Receipt> getReceipts() {
		return receipts;
	}
}
