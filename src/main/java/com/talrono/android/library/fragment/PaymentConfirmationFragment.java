/*
 * Shows a payment-complete message built from the session's "MerchantName" and "amount". One
 * button opens the receipt screen with the session bundle. The other clears the receipt variables,
 * opens the home screen and finishes this activity.
 */
package com.talrono.android.library.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talrono.android.library.R;

public abstract class PaymentConfirmationFragment extends BaseFragment {

	@Override
	protected int getLayoutID() {
		return R.layout.payment_confirm;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = LayoutInflater.from(getActivity()).inflate(getLayoutID(), container, false);
		final TextView message = (TextView) v.findViewById(R.id.message);
		
		// "MerchantName" is the value retrieveMerchantName in PaymentFragment stores. If it is
		// absent here, whatever getSessionVar returns is formatted into the text.
		String merchantName = getSessionVar("MerchantName");
		Float amt = getSessionFloat("amount");
		message.setText(getString(R.string.payment_complete_blurb, merchantName, amt));
		
		Button receiptButton = (Button)v.findViewById(R.id.receiptButton);
		receiptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityWithSessionBundle(getViewReceiptActivityIntent());
			}
		});
		
		Button payNewButton = (Button)v.findViewById(R.id.doneButton);
		payNewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Receipt variables are removed before home starts, so its session bundle no
				// longer carries them. finish then drops this confirmation from the back stack.
				removeReceiptVars();
				startActivityWithSessionBundle(getHomeIntent());
				getActivity().finish();
			}
		});
		
		return v;
	}
	
	abstract public Intent getViewReceiptActivityIntent();
	abstract public Intent getHomeIntent();
}
