/*
 * Pays with a card typed into its CardEntryView. A tap on the pay button builds a card payment
 * from the session values and the typed fields, adds the last known location if there is one,
 * validates it and sends it. On success the receipt's merchant name, net amount, id and raw text
 * go into the session. The receipt confirmation activity then starts with that session and this
 * activity finishes. Every failure is shown on the screen.
 */
package com.talrono.android.library.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrono.android.api.action.Callback;
import com.talrono.android.api.action.PaymentAction;
import com.talrono.android.api.data.PaymentCardRequest;
import com.talrono.android.api.data.PaymentResponse;
import com.talrono.android.library.R;
import com.talrono.android.library.ui.CardEntryView;
import com.talrono.android.library.utils.LatLon;

/**
 * Pays the session's merchant and amount with a card typed in here, then shows the receipt
 * confirmation. Subclasses supply the receipt intents.
 */
public abstract class AddCardFragment extends PaymentFragment {

	CardEntryView cardEntryView;

	@Override
	protected int getLayoutID() {
		return R.layout.add_card;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(getLayoutID(), container, false);
		cardEntryView = (CardEntryView)v.findViewById(R.id.cardEntryView);
		message = (TextView)v.findViewById(R.id.message);
		retrieveMerchantName();
		v.findViewById(R.id.payButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pay();
			}
		});
		return v;
	}

	private void pay() {
		try {
			PaymentCardRequest request = new PaymentCardRequest(getContext());
			request.setJudoId(getMerchantID());
			request.setAmount(getSessionVar("amount"));
			request.setMobileNumber(getSessionVar("mobileNumber"));
			request.setEmailAddress(getSessionVar("emailAddress"));
			request.setConsumerReference(getSessionVar("yourConsumerReference"));
			request.setPaymentReference(getSessionVar("yourPaymentReference"));
			// Metadata sits in the session bundle under its own key. If it is missing, getBundle
			// gives null and the request carries no metadata.
			request.setPaymentMetaData(getSessionBundle().getBundle("TalroNo-yourPaymentMetaData"));
			request.setCardNumber(cardEntryView.getCardNumberEditText().getText());
			request.setExpiryDate(cardEntryView.getExpiryDateEditText().getText());
			request.setCv2(cardEntryView.getCv2EditText().getText());
			// Location is optional: with no last known fix, latitude and longitude stay null and
			// are left out of the request.
			LatLon loc = LatLon.lastKnown(getContext());
			if (loc != null) {
				request.setLatitude(loc.getLatitude());
				request.setLongitude(loc.getLongitude());
			}
			// Validation runs before the progress indicator shows, so a missing or malformed field
			// is reported without a call, through the catch below.
			request.checkValidity();

			showProgress(true);
			// Built with the Activity, so the hooks run on its UI thread and can touch the views.
			PaymentAction.getInstance().payment(getContext(), request, new Callback<PaymentResponse>(getActivity()) {
				@Override
				protected void onSuccess(PaymentResponse paymentResponse) {
					setSessionVar(PaymentResponse.MERCHANT_NAME, paymentResponse.getMerchantName());
					// Stores the net amount, not the gross one, under the session's amount key.
					setSessionVar(PaymentResponse.AMOUNT, paymentResponse.getNetAmount());
					setSessionVar(PaymentResponse.RECEIPT_ID, paymentResponse.getReceiptId());
					setSessionVar(PaymentResponse.RAW_RECEIPT, paymentResponse.getRawReceipt());
					startActivityWithSessionBundle(getReceiptConfirmIntent());
					// Finishing removes this screen from the back stack, so going back from the
					// confirmation does not return to the card form.
					getActivity().finish();
				}

				@Override
				protected void onError(Exception e) {
					showError(e);
				}

				@Override
				public void onFinish() {
					// Runs after either onSuccess or onError, so the progress indicator always
					// comes down.
					showProgress(false);
				}
			});
		} catch (Exception ex) {
			showError(ex);
		}
	}

	public abstract Intent getReceiptConfirmIntent();
	public abstract Intent getViewReceiptActivityIntent();
}
