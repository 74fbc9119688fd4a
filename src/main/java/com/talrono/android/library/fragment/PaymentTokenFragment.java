/*
 * Shows a payment screen for paying with a stored card, where the user only has to type the CV2.
 * onCreateView binds the views, fills the amount and merchant id from session variables and makes
 * sure a consumer reference exists. It then either asks for the pin or, with no pin, hands over to
 * the subclass's validate intent and finishes the activity. onPinRetrieved uses the pin to load
 * the default card. Without one it also hands over to validation; otherwise it shows the card and
 * wires the pay button. A tap builds a PaymentTokenRequest from the fields, session values and the
 * stored card's token, and on success stores receipt details and moves to the confirmation intent.
 */
package com.talrono.android.library.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talrono.android.api.action.Callback;
import com.talrono.android.api.action.CardAction;
import com.talrono.android.api.action.PaymentAction;
import com.talrono.android.api.data.BaseData;
import com.talrono.android.api.data.CardDetails;
import com.talrono.android.api.data.PaymentResponse;
import com.talrono.android.api.data.PaymentTokenRequest;
import com.talrono.android.api.exception.InvalidDataException;
import com.talrono.android.api.exception.MissingDataException;
import com.talrono.android.api.util.DeviceUuidFactory;
import com.talrono.android.library.R;
import com.talrono.android.library.ui.CV2EntryView;
import com.talrono.android.library.ui.PriceTextView;

/**
 * Subclasses supply the two intents the flow moves to, while the layout, session and pin helpers
 * used here are inherited.
 */
public abstract class PaymentTokenFragment extends PaymentFragment {

    /**
     * Bound in onCreateView before retrievePin is called, because both onPinRetrieved and the pay
     * button's click handler read it.
     */
    CV2EntryView cv2Text;
    Button payButton;
    
    @Override
    protected int getLayoutID() {
        return R.layout.payment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflates with the activity's inflater rather than the one passed in, and with
        // attachToRoot false so the fragment framework adds the returned view itself.
        View v = LayoutInflater.from(getActivity()).inflate(getLayoutID(), container, false);

        merchantIdText = (EditText)v.findViewById(R.id.merchantIdText);
        amountText = (PriceTextView)v.findViewById(R.id.amountText);
        cv2Text = (CV2EntryView)v.findViewById(R.id.cv2Text);
        payButton = (Button)v.findViewById(R.id.payButton);
        message = (TextView)v.findViewById(R.id.message);
        
        // Hide the keyboard once the cv2 has been entered
        cv2Text.getCv2EditText().addTextChangedListener(new SimpleTextWatcher(){
            @Override
            public void onTextChanged(CharSequence s) {
                // Three or more characters counts as a complete CV2 here: typing "123" hides the
                // keyboard, while "12" leaves it open.
                if(s.toString().length() >= 3) {
                    hideKeyboard(cv2Text.getCv2EditText());
                }
            }
        });
        
        // Set any appropriate data
        String tmp = getSessionVar("amount");
        // Session values are copied into the fields only when non-blank, so an empty session
        // leaves the layout's defaults in place.
        if(!BaseData.isBlank(tmp)) {
            amountText.setText(getAmountDisplay(tmp));
        }
        tmp = getSessionVar("judoId");
        if(!BaseData.isBlank(tmp)) {
            // The id goes through BaseData.makeInt and back to text, so the field shows its
            // integer form rather than the raw session string.
            merchantIdText.setText(""+BaseData.makeInt(tmp));
        }
        // A consumer reference is created from the device UUID only when the session has none, so
        // an existing one is kept; the pay handler later sends it.
        if(BaseData.isBlank(getSessionVar("yourConsumerReference"))) {
            setSessionVar("yourConsumerReference", new DeviceUuidFactory(getContext()).getDeviceUuid());
        }
        
        // The default card is looked up with the pin in onPinRetrieved, so without a pin the user
        // goes straight to the validate screen and this activity ends.
        if(hasPin()) {
            retrievePin();
        }
        else {
            startActivityWithSessionBundle(getPaymentValidateIntent());
            getActivity().finish();
        }
                
        return v;
    }


    @Override
    protected void onPinRetrieved(String pin) {
        CardAction cardAction = CardAction.getInstance();
        
        try {
            // The pin is passed to the card lookup. Any exception here, from the lookup or the
            // later setup, lands in the outer catch and is shown with showError.
            CardDetails card = cardAction.getDefaultCard(getContext(), pin);
            if(card == null) {
                Log.d(getLogcatTag(), "No default card found, going to validate...");
                // No default card set, go to validate screen
                startActivityWithSessionBundle(getPaymentValidateIntent());
                getActivity().finish();
            }
            else {
                // Only the last four digits are shown, prefixed with asterisks: a card ending 4242
                // reads "***4242".
                cv2Text.setLast4CCNosText("***"+card.getCardLastFour());
                cv2Text.setCardType(card.getCardType());

                retrieveMerchantName();
                
                // The listener captures card and pin, so each tap can look up the stored card
                // again by its last four digits.
                payButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View arg0) {
                        try {
                            
                            PaymentTokenRequest request = new PaymentTokenRequest(getContext());
                            request.setJudoId(merchantIdText.getText());
                            // Field values are written back to the session before validation, so
                            // even a rejected attempt keeps what the user typed.
                            setSessionVar("judoId", merchantIdText.getText());
                            request.setAmount(amountText.getText());
                            setSessionVar("amount", amountText.getText());
                            request.setCv2(cv2Text.getText());
                            
                            request.setMobileNumber(getSessionVar("mobileNumber"));
                            request.setEmailAddress(getSessionVar("emailAddress"));
                            request.setConsumerReference(getSessionVar("yourConsumerReference"));
                            request.setPaymentReference(getSessionVar("yourPaymentReference"));
                            request.setPaymentMetaData(getSessionBundle().getBundle("TalroNo-yourPaymentMetaData"));
                            
                            CardAction cardAction = CardAction.getInstance();
                            // The token comes from the card stored under these last four digits,
                            // read again with the same pin rather than taken from the default card
                            // object.
                            CardDetails storedCard = cardAction.getCard(getContext(), card.getCardLastFour(), pin);
                            String token = storedCard.getCardToken();
                            request.setCardToken(token);

                            
                            
                            // Validation runs before the progress indicator is shown, so a
                            // MissingDataException or InvalidDataException reaches the catches
                            // below without starting a request.
                            request.checkValidity();
                        
                            PaymentAction paymentAction = PaymentAction.getInstance();
                            
                            showProgress(true);
                        
                            // The callback takes the asynchronous result: success stores receipt
                            // fields and moves on, errors are shown, and onFinish hides the
                            // progress indicator.
                            paymentAction.tokenPayment(getContext(), request, new Callback<PaymentResponse>(getActivity()) {
                                @Override
                                protected void onSuccess(PaymentResponse paymentResponse) {
                                    // store the receipt details and go to confirm view
                                    setSessionVar("MerchantName", paymentResponse.getReceipt().getMerchantName());
                                    // The session amount is replaced by the receipt's net amount,
                                    // overwriting the value the user entered.
                                    setSessionVar("amount", paymentResponse.getReceipt().getNetAmount());
                                    setSessionVar("receiptId",paymentResponse.getReceipt().getReceiptId());
                                    
                                    startActivityWithSessionBundle(getPaymentConfirmationIntent());
                                    getActivity().finish();
                                }

                                @Override
                                protected void onError(Exception e) {
                                    showError(e);
                                }

                                @Override
                                public void onFinish() {
                                    showProgress(false);
                                }
                            });
                            
                        }
                        catch(MissingDataException mdex) {
                            // Only the judoId and cv2 fields get a specific message; for any other
                            // field msg stays null and is passed as such to showErrorMessage.
                            String msg = null;
                            if("judoId".equals(mdex.getFieldName())) {
                                msg = "Please enter a Judo Merchant ID";
                            }
                            else
                            if("cv2".equals(mdex.getFieldName())) {
                                msg = "Please enter your card's cv2 security number";
                            }
                            
                            showErrorMessage(msg, mdex);
                        }
                        catch(InvalidDataException idex) {
                            String msg = null;
                            // Only an invalid amount gets a tailored message here; other fields
                            // leave msg null.
                            if("amount".equals(idex.getFieldName())) {
                                msg = "Please enter a valid amount";
                            }
                            
                            showErrorMessage(msg, idex);
                        }
                        catch(Exception ex) {
                            showError(ex);
                        }
                    }
                });
                
                // Opens the keyboard on the CV2 entry once the card is shown; the watcher in
                // onCreateView closes it again after three characters.
                showKeyboard(cv2Text.getCv2EditText());
            }
        }
        catch(Exception ex) {
            showError(ex);
        }
    }

    /**
     * Subclasses return the next screens: confirmation after a successful payment, and validation
     * when there is no pin or no default card.
     */
    public abstract Intent getPaymentConfirmationIntent();
    public abstract Intent getPaymentValidateIntent();
    
}
