/*
 * Holds a payment's fields as the screens set them, cleaning up text on the way in. It checks them
 * in two stages: checkValidationValidity for what the validation screen collects, then
 * checkValidity, which adds the cv2 and which subclasses extend. Gson sends the fields to the
 * server under their own names.
 */
package com.talrono.android.api.data;

import android.content.Context;
import android.os.Bundle;

import com.talrono.android.api.exception.InvalidDataException;
import com.talrono.android.api.exception.MissingDataException;

import java.util.HashMap;
import java.util.Map;

/**
 * A payment to a merchant: judo id, amount, cv2, receipt contacts and the caller's references.
 */
public class PaymentRequest extends BaseRequest {

	private String judoId;
	private float amount;
	private String cv2;
	private String mobileNumber;
	private String emailAddress;
	private String yourConsumerReference;
	private String yourPaymentReference;
	private Map<String, String> yourPaymentMetaData;

	public PaymentRequest(Context ctx) {
	}

	public void setJudoId(CharSequence judoId) {
		this.judoId = judoId == null ? null : judoId.toString().trim();
	}

	public void setAmount(CharSequence amount) {
		// makeFloat turns "£12.50" into 12.5, and text that is not a number into 0, which
		// checkValidationValidity then rejects.
		this.amount = amount == null ? 0 : makeFloat(amount.toString());
	}

	public void setCv2(CharSequence cv2) {
		this.cv2 = cv2 == null ? null : cv2.toString().trim();
	}

	public void setMobileNumber(CharSequence mobileNumber) {
		// Blank contacts become null, so the checks below skip them and Gson leaves them out of
		// the request.
		this.mobileNumber = isBlank(mobileNumber) ? null : mobileNumber.toString().trim();
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setEmailAddress(CharSequence emailAddress) {
		this.emailAddress = isBlank(emailAddress) ? null : emailAddress.toString().trim();
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setConsumerReference(String yourConsumerReference) {
		this.yourConsumerReference = yourConsumerReference;
	}

	public void setPaymentReference(String yourPaymentReference) {
		this.yourPaymentReference = yourPaymentReference;
	}

	public void setPaymentMetaData(Bundle metaData) {
		// Each call replaces the whole map, and a null bundle leaves none. Every value becomes
		// text through String.valueOf, so 5 is sent as "5" and a null value as "null".
		yourPaymentMetaData = null;
		if (metaData != null) {
			yourPaymentMetaData = new HashMap<String, String>();
			for (String key : metaData.keySet()) {
				yourPaymentMetaData.put(key, String.valueOf(metaData.get(key)));
			}
		}
	}

	/**
	 * What the validation screen holds: judo id, amount and the receipt contacts.
	 */
	public void checkValidationValidity() throws MissingDataException, InvalidDataException {
		if (isBlank(judoId)) throw new MissingDataException("judoId");
		// Written as !(amount > 0) so that zero, negative amounts and NaN, which parseFloat
		// accepts, all fail.
		if (!(amount > 0)) throw new InvalidDataException("The amount must be a positive number", "amount");
		if (emailAddress != null && !emailAddress.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new InvalidDataException("Please enter a valid email address", "emailAddress");
		}
		// Spaces, brackets and dashes are dropped before the check for 7 to 15 digits with an
		// optional leading +. "(020) 123-4567" becomes "0201234567", 10 digits, and passes.
		if (mobileNumber != null && !mobileNumber.replaceAll("[\\s()-]", "").matches("\\+?\\d{7,15}")) {
			throw new InvalidDataException("Please enter a valid mobile number", "mobileNumber");
		}
	}

	public void checkValidity() throws MissingDataException, InvalidDataException {
		checkValidationValidity();
		if (isBlank(cv2)) throw new MissingDataException("cv2");
	}
}
