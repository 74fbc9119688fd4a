/*
 * Builds a vertical stack of three edit fields for a new card, each made by one helper that sets
 * its hint, input type and length cap: a card number of up to 19 digits, an expiry of five
 * characters of date input, and a hidden numeric cv2 of up to four. Callers read the values
 * through the getters, and the view itself checks nothing.
 */
package com.talrono.android.library.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talrono.android.library.R;

/**
 * A new card's number, expiry date (MM/YY) and cv2.
 */
public class CardEntryView extends LinearLayout {
	private final EditText cardNumber;
	private final EditText expiryDate;
	private final EditText cv2;

	public CardEntryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		cardNumber = field(context, "Card number", InputType.TYPE_CLASS_NUMBER, 19);
		expiryDate = field(context, "MM/YY", InputType.TYPE_CLASS_DATETIME, 5);
		cv2 = field(context, context.getString(R.string.payment_hint_cv2), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 4);
	}

	/**
	 * Adds the field to this layout as it builds it, so the order of calls is the on-screen order.
	 */
	private EditText field(Context context, String hint, int inputType, int maxLength) {
		EditText field = new EditText(context);
		field.setHint(hint);
		field.setInputType(inputType);
		field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		addView(field);
		return field;
	}

	public EditText getCardNumberEditText() {
		return cardNumber;
	}

	public EditText getExpiryDateEditText() {
		return expiryDate;
	}

	public EditText getCv2EditText() {
		return cv2;
	}
}
