package com.talrono.android.api.exception;

public class PinWrongException extends Exception {
	int attemptsMade;
	int attemptsRemaining;

	/**
	 * Both counts are stored as given; no check ties them together.
	 */
	public PinWrongException(String detailMessage, int atts, int attsRemaining) {
		super(detailMessage);
		this.attemptsMade = atts;
		this.attemptsRemaining = attsRemaining;
	}

	/**
	 * Returns total attempts made by the customer.
	 */
	public int getAttemptsMade() {
		return attemptsMade;
	}

	/**
	 * Returns number of remaining attempts by the customer.
	 */
	public int getAttemptsRemaining() {
		return attemptsRemaining;
	}
}
