package com.talrono.android.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The amount field; its text is read as pounds.
 */
public class PriceTextView extends EditText {
	/**
	 * Behaves as a plain EditText; only its type marks it as the amount.
	 */
	public PriceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
