/*
 * Saves a card without charging it. Once the PIN is known, the pay button sends a pre-auth of 0.01
 * to the app's own merchant, with this device's id as consumer reference. When the server accepts
 * it, the card details from its receipt are saved under the PIN through CardAction, and the
 * activity finishes. Invalid input, a refused card or a failed save is shown as an error.
 */
package com.talrono.android.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrono.android.api.action.Callback;
import com.talrono.android.api.action.CardAction;
import com.talrono.android.api.action.JudoPayments;
import com.talrono.android.api.action.PaymentAction;
import com.talrono.android.api.data.PaymentCardRequest;
import com.talrono.android.api.data.PaymentResponse;
import com.talrono.android.api.util.DeviceUuidFactory;
import com.talrono.android.library.R;
import com.talrono.android.library.ui.CardEntryView;

/**
 * Saves a new card without a payment: a small pre-auth for the app's own merchant checks the card,
 * and the card of its receipt is saved under the PIN.
 */
public abstract class AddCardUsingPreAuthFragment extends BaseFragment {

	/** What the pre-auth holds on the card, in pounds. */
	public static final String PRE_AUTH_AMOUNT = "0.01";

	CardEntryView cardEntryView;
	View payButton;

	@Override
	protected int getLayoutID() {
		return R.layout.add_card;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(getLayoutID(), container, false);
		cardEntryView = (CardEntryView)v.findViewById(R.id.cardEntryView);
		payButton = v.findViewById(R.id.payButton);
		// The button gets its listener only in onPinRetrieved, so until the PIN arrives this class
		// does nothing on a tap.
		retrievePin();
		return v;
	}

	@Override
	protected void onPinRetrieved(final String pin) {
		// The listener keeps this PIN and reuses it on every tap.
		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					PaymentCardRequest request = new PaymentCardRequest(getContext());
					// The judo id set in JudoPayments.init, so the pre-auth goes to the app's own
					// merchant, not to a merchant from the session.
					request.setJudoId(JudoPayments.getJudoId());
					request.setAmount(PRE_AUTH_AMOUNT);
					// The same per-install id that listReceipts uses when no consumer reference is
					// given.
					request.setConsumerReference(new DeviceUuidFactory(getContext()).getDeviceUuid());
					request.setCardNumber(cardEntryView.getCardNumberEditText().getText());
					request.setExpiryDate(cardEntryView.getExpiryDateEditText().getText());
					request.setCv2(cardEntryView.getCv2EditText().getText());
					request.checkValidity();

					showProgress(true);
					PaymentAction.getInstance().preAuth(getContext(), request, new Callback<PaymentResponse>(getActivity()) {
						@Override
						protected void onSuccess(PaymentResponse paymentResponse) {
							try {
								// saveCard checks the PIN again, so a wrong one counts toward the
								// wipe and is shown through showError. The pre-auth has already
								// gone through by then.
								CardAction.getInstance().saveCard(getContext(), paymentResponse.getCardDetails(), pin);
								// Finishes only after the save succeeds; on a failed save the
								// screen stays with its error.
								getActivity().finish();
							} catch (Exception e) {
								showError(e);
							}
						}

						@Override
						protected void onError(Exception e) {
							showError(e);
						}

						@Override
						public void onFinish() {
							// Runs after either hook, so the progress indicator comes down whether
							// the save worked or not.
							showProgress(false);
						}
					});
				} catch (Exception ex) {
					showError(ex);
				}
			}
		});
	}
}
