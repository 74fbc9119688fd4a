/*
 * Shows a receipt after payment from session values and offers two exits. The sign-in button's
 * wording depends on whether a pin exists, and its click asks for the pin. onPinRetrieved then
 * starts the subclass's payment confirmation intent. The finish button clears receipt variables,
 * goes to the home intent and ends the activity.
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

public abstract class ReceiptConfirmFragment extends BaseFragment {

    @Override
    protected int getLayoutID() {
        return R.layout.receipt_confirm;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(getLayoutID(), container, false);
        
        TextView amt = (TextView)v.findViewById(R.id.amt);
        TextView merchantName = (TextView)v.findViewById(R.id.merchantName);

        // The amount is read from the session as a float and formatted through the R.string.amount
        // resource.
        amt.setText(getString(R.string.amount, getSessionFloat("amount")));
        merchantName.setText(getSessionVar("MerchantName"));

        TextView message = (TextView)v.findViewById(R.id.message);
        Button signInButton = (Button)v.findViewById(R.id.signInButton);
        
        // Login wording when a pin exists, registration wording otherwise; both cases share the
        // same click handler.
        if(hasPin()) {
            message.setText(R.string.confirm_login_blurb);
            signInButton.setText(R.string.confirm_login_button);
        }
        else {
            message.setText(R.string.confirm_reg_blurb);
            signInButton.setText(R.string.confirm_reg_button);
        }
        
        signInButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // Retrieve the pin, then continue to the payment confirmation screen
                retrievePin();
            }
        });
        
        Button finishButton = (Button)v.findViewById(R.id.finishButton);
        finishButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // Clearing comes first, so the session bundle handed to the home screen is taken
                // after the receipt variables are removed.
                removeReceiptVars();
                startActivityWithSessionBundle(getHomeIntent());
                getActivity().finish();
            }
        });

        return v;
        
    }

    /**
     * Unlike the finish button, this path leaves the current activity running after starting
     * confirmation.
     */
    @Override
    protected void onPinRetrieved(String pin) {
        // To the payment confirmation screen
        startActivityWithSessionBundle(getPaymentConfirmationIntent());
    }

    public abstract Intent getPaymentConfirmationIntent();
    public abstract Intent getHomeIntent();
    
}
