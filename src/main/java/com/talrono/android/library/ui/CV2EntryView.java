/*
 * Builds in code a horizontal row for paying with a saved card: the card type's image, a label for
 * the masked last digits, and a hidden numeric cv2 field capped at four characters. Callers set
 * the label and card type, then read the entry through getText or the field itself.
 */
package com.talrono.android.library.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrono.android.api.data.CardDetails.CardType;
import com.talrono.android.library.R;

/**
 * A saved card's image, its masked last four and the cv2 entry.
 */
public class CV2EntryView extends LinearLayout {
	private final CardImageView cardImage;
	private final TextView last4;
	private final EditText cv2;

	public CV2EntryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cardImage = new CardImageView(context, null);
		last4 = new TextView(context);
		cv2 = new EditText(context);
		cv2.setHint(R.string.payment_hint_cv2);
		cv2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		cv2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		addView(cardImage);
		addView(last4);
		// Zero width with weight 1 lets the cv2 field take the space the image and label leave.
		addView(cv2, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		// A null type shows the unknown-card image until a real type is set.
		setCardType(null);
	}

	public EditText getCv2EditText() {
		return cv2;
	}

	public void setLast4CCNosText(String text) {
		last4.setText(text);
	}

	public void setCardType(CardType type) {
		cardImage.setCardType(type);
	}

	public Editable getText() {
		return cv2.getText();
	}
}
