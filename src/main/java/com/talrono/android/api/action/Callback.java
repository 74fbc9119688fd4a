/*
 * Subclasses supply onSuccess and may override onError, whose default only logs, and onFinish,
 * which does nothing by default. A worker thread hands its outcome over through succeed or error,
 * and the hooks then run on the main thread. onFinish runs even when the hook before it throws.
 */
package com.talrono.android.api.action;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Answer of an API call. succeed runs onSuccess then onFinish, error runs onError then onFinish,
 * both on the main thread.
 */
public abstract class Callback<T> {
	private final Context ctx;

	public Callback(Context ctx) {
		this.ctx = ctx;
	}

	protected abstract void onSuccess(T result);

	protected void onError(Exception e) {
		Log.e("Callback", e.getMessage(), e);
	}

	public void onFinish() {
	}

	public void succeed(final T result) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					onSuccess(result);
				} finally {
					onFinish();
				}
			}
		});
	}

	public void error(final Exception e) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					onError(e);
				} finally {
					onFinish();
				}
			}
		});
	}

	private void runOnMainThread(Runnable r) {
		// An Activity runs the task at once if the caller is already on its UI thread. Any other
		// Context posts it to the main looper, so it runs later even when called from the main
		// thread.
		if (ctx instanceof Activity) {
			((Activity) ctx).runOnUiThread(r);
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
