/*
 * A payment request that carries a card token. It serializes itself to JSON with the inherited
 * Gson instance, and its validity check runs the parent's checks first and then requires a
 * non-blank token.
 */
package com.talrono.android.api.data;

import android.content.Context;

import com.talrono.android.api.exception.InvalidDataException;
import com.talrono.android.api.exception.MissingDataException;
import com.talrono.android.api.exception.TooLongException;

public class PaymentTokenRequest extends PaymentRequest {

	public static final String CARD_TOKEN = "cardToken";

	private String cardToken;

	public PaymentTokenRequest(Context ctx) {
		super(ctx);
	}

	@Override
	public String toJson() {
		return getGson().toJson(this);
	}

	@Override
	public void checkValidity() throws MissingDataException, InvalidDataException {
		super.checkValidity();
		if(isBlank(cardToken)) throw new MissingDataException(CARD_TOKEN);
	}

	public void setCardToken(String cardToken) throws TooLongException {
		// The length is checked before assigning, so a rejected token leaves the previous value in
		// place.
		this.checkMaxLength(CARD_TOKEN, cardToken, 30, true);
		this.cardToken = cardToken;
	}
}
