package com.talrono.android.api.exception;

/**
 * A field of a request holds a value that is not allowed; getFieldName() says which.
 */
public class InvalidDataException extends Exception {
	/**
	 * The request's field name, such as "cardNumber".
	 */
	String fieldName;

	public InvalidDataException(String detailMessage, String fieldName) {
		super(detailMessage);
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}
}
