/*
 * Adds the card number, expiry and location to a payment request, and validates the card fields
 * after the parent's checks pass.
 */
package com.talrono.android.api.data;

import android.content.Context;

import com.talrono.android.api.exception.InvalidDataException;
import com.talrono.android.api.exception.MissingDataException;

/**
 * A payment or pre-auth with the full card: number, expiry ("MM/YY"), cv2 and where it was made.
 */
public class PaymentCardRequest extends PaymentRequest {

	private String cardNumber;
	private String expiryDate;
	/**
	 * Boxed, so they stay null when no location is set, and Gson then leaves them out of the JSON.
	 */
	private Double latitude;
	private Double longitude;

	public PaymentCardRequest(Context ctx) {
		super(ctx);
	}

	public void setCardNumber(CharSequence cardNumber) {
		// Strips spaces, so a number typed in groups of four passes the digit check; dashes are
		// kept and fail it.
		this.cardNumber = cardNumber == null ? null : cardNumber.toString().replace(" ", "");
	}

	public void setExpiryDate(CharSequence expiryDate) {
		this.expiryDate = expiryDate == null ? null : expiryDate.toString().trim();
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	@Override
	public void checkValidity() throws MissingDataException, InvalidDataException {
		super.checkValidity();
		if (isBlank(cardNumber)) throw new MissingDataException("cardNumber");
		// Only 12 to 19 digits are accepted: 16 digits typed as four groups of four pass once the
		// spaces are stripped.
		if (!cardNumber.matches("\\d{12,19}")) throw new InvalidDataException("Please enter a valid card number", "cardNumber");
		if (isBlank(expiryDate)) throw new MissingDataException("expiryDate");
		// Month 01 to 12 and two year digits: "07/27" passes, while "7/27" and "13/27" fail.
		if (!expiryDate.matches("(0[1-9]|1[0-2])/\\d\\d")) throw new InvalidDataException("Please enter the expiry date as MM/YY", "expiryDate");
	}
}
