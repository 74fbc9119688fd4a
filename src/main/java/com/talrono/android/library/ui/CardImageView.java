/*
 * Picks the front-of-card drawable for the three known card types and falls back to the
 * unknown-card image for any other value, null included.
 */
package com.talrono.android.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talrono.android.api.data.CardDetails.CardType;
import com.talrono.android.library.R;

/**
 * The front of a card of the given type.
 */
public class CardImageView extends ImageView {
	public CardImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCardType(CardType type) {
		if (type == CardType.VISA) {
			setImageResource(R.drawable.card_visa_front);
		} else if (type == CardType.MASTERCARD) {
			setImageResource(R.drawable.card_mastercard_front);
		} else if (type == CardType.MAESTRO) {
			setImageResource(R.drawable.card_maestro_front);
		} else {
			setImageResource(R.drawable.card_unknown);
		}
	}
}
