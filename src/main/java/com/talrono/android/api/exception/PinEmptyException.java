/*
 * A checked exception with no message or fields, so only its type carries meaning.
 */
package com.talrono.android.api.exception;

public class PinEmptyException extends Exception {}
