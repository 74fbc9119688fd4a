/*
 * Shared base for payment screens. The amount and merchant ID come from their fields when those
 * exist, and from the session otherwise. retrieveMerchantName looks the merchant up on a
 * background thread and stores its trading name and statement name in the session. It then posts
 * showPaymentMessage to h when an amount is present. showPaymentMessage fades the authorisation
 * text in when the amount is above 0 and a merchant name is known, and hides it otherwise.
 */
package com.talrono.android.library.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import com.talrono.android.api.action.Callback;
import com.talrono.android.api.action.MerchantAction;
import com.talrono.android.api.data.BaseData;
import com.talrono.android.api.data.BaseRequest;
import com.talrono.android.api.data.MerchantDetails;
import com.talrono.android.library.R;
import com.talrono.android.library.ui.PriceTextView;

public abstract class PaymentFragment extends BaseFragment {
	
	EditText merchantIdText;
	PriceTextView amountText;
	TextView message;
	
	/**
	 * The amount field wins when present; with no field the session "amount" is used, read as the
	 * request reads it ("£12.50" too). A null or unreadable text counts as 0.
	 */
	protected float getAmount() {
		float amount;
		if (amountText != null) {
			CharSequence am = amountText.getText();
			amount = am == null ? 0 : BaseRequest.makeFloat(am.toString());
		} else {
			amount = BaseRequest.makeFloat(getSessionVar("amount"));
		}
		return amount;
	}
	
	/**
	 * Examples: null or "" gives "". "12.50" gives "£12.50". "£12.50" is returned as is, because a
	 * "£" anywhere in the string counts.
	 */
	protected String getAmountDisplay(String amount) {
		String retVal;
		if (amount == null || amount.equals("")) {
			retVal = "";
		} else if (!amount.contains("£")) {
			retVal = "£" + amount;
		} else {
			retVal = amount;
		}
		return retVal;
	}
	
	/**
	 * The field takes priority when it exists, and its text is returned as typed. Without the
	 * field, the session "judoId" is used. A null field text gives null.
	 */
	protected String getMerchantID() {
		String merchantId;
		if (merchantIdText != null) {
			CharSequence id = merchantIdText.getText();
			merchantId = id == null ? null : id.toString();
		} else {
			merchantId = getSessionVar("judoId");
		}
		return merchantId;
	}
	
	protected void retrieveMerchantName() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The merchant ID is read on this background thread, not the main thread.
					String merchantID = getMerchantID();
					if (BaseData.isBlank(merchantID)) {
						Log.i(getLogcatTag(), "No merchant ID available...");
					} else {
						Thread.sleep(50);
						MerchantAction ma = MerchantAction.getInstance();
						ma.getMerchantByID(getContext(), merchantID, new Callback<MerchantDetails>(getActivity()) {
							@Override
							protected void onSuccess(MerchantDetails result) {
								Log.i(getLogcatTag(), "Found merchant: " + result);
								if (result != null) {
									// Both names are stored before the post, so showPaymentMessage
									// can read them from the session.
									setSessionVar("MerchantName", result.getTradingName());
									setSessionVar("MerchantStatementName", result.getAppearsOnStatementAs());
									h.post(new Runnable() {
										@Override
										public void run() {
											if (!BaseData.isBlank(getAmount())) {
												showPaymentMessage();
											}
										}
									});
								}
							}
							@Override
							protected void onError(Exception e) {
								// Lookup errors are only logged, so the message stays as it was.
								Log.e(getLogcatTag(), e.getMessage(), e);
							}
						});
					}
				} catch (Exception e) {
					showError(e);
				}
			}
		}).start();
	}
	
	protected void showPaymentMessage() {
		try {
			float amt = getAmount();
			String nm = getSessionVar("MerchantName");
			String nms = getSessionVar("MerchantStatementName");
			// For example, amount 12.5 with a known name shows the message, even if the statement
			// name is null. An amount of 0, or no name, hides it.
			if (amt > 0 && nm != null) {
				String paymentMessage = getString(R.string.payment_auth, amt, nm, nms);
				message.setText(paymentMessage);
				
				AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration( getResources().getInteger(android.R.integer.config_longAnimTime));
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) {}
					@Override public void onAnimationRepeat(Animation animation) {}
					// VISIBLE is set only when the fade from alpha 0 to 1 has finished.
					@Override public void onAnimationEnd(Animation animation) {
						message.setVisibility(View.VISIBLE);
					}
				});
				message.startAnimation(anim);
			} else {
				// INVISIBLE rather than GONE keeps the message's space in the layout.
				message.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			showError(e);
		}
	}
	
	/**
	 * Subclasses implement only the one-argument onTextChanged. The four-argument callback
	 * forwards just the text, and the other two callbacks do nothing.
	 */
	protected static abstract class SimpleTextWatcher implements TextWatcher {
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			onTextChanged(s);
		}
		
		@Override
		public void afterTextChanged(Editable s) {}
		
		public abstract void onTextChanged(CharSequence s);
	}
}
