/*
 * Fetches one merchant's details on a new thread and hands the parsed answer, or the failure, to
 * the callback, which moves it to the main thread.
 */
package com.talrono.android.api.action;

import android.content.Context;

import com.talrono.android.api.data.MerchantDetails;

import java.net.URLEncoder;

/**
 * Looks merchants up by judo id.
 */
public class MerchantAction {
	private static MerchantAction instance;

	public static synchronized MerchantAction getInstance() {
		if (instance == null) instance = new MerchantAction();
		return instance;
	}

	public void getMerchantByID(Context ctx, final String judoId, final Callback<MerchantDetails> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Trims and URL-encodes the id so it stays one path segment. A null id throws
					// here and reaches onError.
					String body = JudoPayments.send("GET", "merchants/" + URLEncoder.encode(judoId.trim(), "UTF-8"), null);
					callback.succeed(new MerchantDetails().getGson().fromJson(body, MerchantDetails.class));
				} catch (Exception e) {
					callback.error(e);
				}
			}
		}).start();
	}
}
