package com.talrono.android.api.action;

import android.content.Context;

import com.talrono.android.api.data.ListReceiptsResponse;
import com.talrono.android.api.data.Receipt;
import com.talrono.android.api.util.DeviceUuidFactory;

import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A consumer's receipts: listed by the server, and kept here as the app receives them so that one
 * can be shown again without a call.
 */
public class ConsumerAction {
	private static ConsumerAction instance;

	/**
	 * Lives only as long as the process, keyed by receipt id and filled from listed receipts and
	 * payment answers; concurrent because background threads fill it.
	 */
	private final Map<String, Receipt> receipts = new ConcurrentHashMap<String, Receipt>();

	public static synchronized ConsumerAction getInstance() {
		if (instance == null) instance = new ConsumerAction();
		return instance;
	}

	/**
	 * Lists the receipts of a consumer reference (null: this device's), pageSize at a time from
	 * offset, in the given sort order ("time-descending" or "time-ascending"; null: newest first).
	 */
	public void listReceipts(final Context ctx, final String consumerReference, final int pageSize, final int offset, final String sort, final Callback<ListReceiptsResponse> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The device id is read on the worker thread, since the first read writes
					// preferences.
					String consumer = consumerReference != null ? consumerReference : new DeviceUuidFactory(ctx).getDeviceUuid();
					// Example: pageSize 10, offset 20 and sort null ask for
					// transactions?yourConsumerReference=<encoded id>&pageSize=10&offset=20.
					String path = "transactions?yourConsumerReference=" + URLEncoder.encode(consumer, "UTF-8")
							+ "&pageSize=" + pageSize + "&offset=" + offset + (sort != null ? "&sort=" + sort : "");
					ListReceiptsResponse response = new ListReceiptsResponse().getGson().fromJson(JudoPayments.send("GET", path, null), ListReceiptsResponse.class);
					for (Receipt r : response.getReceipts()) {
						remember(r);
					}
					callback.succeed(response);
				} catch (Exception e) {
					callback.error(e);
				}
			}
		}).start();
	}

	public Receipt getReceipt(String receiptId) {
		return receiptId == null ? null : receipts.get(receiptId);
	}

	/**
	 * Integer ids are looked up by their decimal text, so 42 finds the key "42".
	 */
	public Receipt getReceipt(Integer receiptId) {
		return receiptId == null ? null : receipts.get(receiptId.toString());
	}

	void remember(Receipt receipt) {
		receipts.put(receipt.getReceiptId(), receipt);
	}
}
