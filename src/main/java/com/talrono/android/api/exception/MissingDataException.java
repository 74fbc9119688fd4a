package com.talrono.android.api.exception;

/**
 * A required field of a request is blank; getFieldName() says which.
 */
public class MissingDataException extends Exception {
	String fieldName;

	public MissingDataException(String fieldName) {
		// The message uses the raw field name: "Please enter the cv2".
		super("Please enter the " + fieldName);
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}
}
