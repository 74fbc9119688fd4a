/*
 * Sends four kinds of transaction to their paths on the payment API, all through post. Post starts
 * a new thread, sends the request JSON and parses the answer into a PaymentResponse. It records
 * that response in ConsumerAction's receipt cache and passes it to the callback. The caller
 * returns before anything is sent.
 */
package com.talrono.android.api.action;

import android.content.Context;

import com.talrono.android.api.data.BaseRequest;
import com.talrono.android.api.data.CollectionRequest;
import com.talrono.android.api.data.PaymentCardRequest;
import com.talrono.android.api.data.PaymentResponse;
import com.talrono.android.api.data.PaymentTokenRequest;

/**
 * Payments, pre-auths and collections. Each call runs in the background and answers with the
 * receipt the server gave.
 */
public class PaymentAction {
	private static PaymentAction instance;

	public static synchronized PaymentAction getInstance() {
		if (instance == null) instance = new PaymentAction();
		return instance;
	}

	public void payment(Context ctx, PaymentCardRequest request, Callback<PaymentResponse> callback) {
		post("transactions/payments", request, callback);
	}

	public void preAuth(Context ctx, PaymentCardRequest request, Callback<PaymentResponse> callback) {
		post("transactions/preauths", request, callback);
	}

	public void tokenPayment(Context ctx, PaymentTokenRequest request, Callback<PaymentResponse> callback) {
		post("transactions/tokenpayments", request, callback);
	}

	public void collection(Context ctx, CollectionRequest request, Callback<PaymentResponse> callback) {
		post("transactions/collections", request, callback);
	}

	/**
	 * A failure in sending, parsing or caching goes to callback.error; nothing is thrown back to
	 * the caller.
	 */
	private void post(final String path, final BaseRequest request, final Callback<PaymentResponse> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					PaymentResponse response = PaymentResponse.create(JudoPayments.send("POST", path, request.toJson()));
					// Caching before succeed means the receipt is already findable by id when
					// onSuccess runs on the main thread.
					ConsumerAction.getInstance().remember(response);
					callback.succeed(response);
				} catch (Exception e) {
					callback.error(e);
				}
			}
		}).start();
	}
}
