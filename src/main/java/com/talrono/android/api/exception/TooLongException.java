package com.talrono.android.api.exception;

/**
 * A value is longer than its field allows.
 */
public class TooLongException extends Exception {
	public TooLongException(String fieldName, int maxLength) {
		// Example: ("cv2", 4) gives "cv2 is longer than 4 characters".
		super(fieldName + " is longer than " + maxLength + " characters");
	}
}
