package com.talrono.android.api.exception;

public class PinDestroyedException extends Exception {
	int attemptsMade;

	/**
	 * Carries only the attempt count; there is no message.
	 */
	public PinDestroyedException(int attemptsMade) {
		super();
		this.attemptsMade = attemptsMade;
	}

	/**
	 * Returns total attempts made by the customer.
	 */
	public int getAttemptsMade() {
		return attemptsMade;
	}
}
