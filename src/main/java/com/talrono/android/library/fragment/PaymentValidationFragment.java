/*
 * Collects the merchant id, the amount and optional receipt contacts, then hands over to the
 * add-card screen. onCreateView fills the fields first from session variables and then from the
 * activity's intent extras. It also shows or hides the contact rows through isMobileNumberVisible
 * and isEmailVisible, and wires the text watchers and help buttons. submit builds a
 * PaymentCardRequest, copies the values into the session, attaches a location when the subclass
 * provides one, and validates. The receiptAddressesConfirmed flag makes a missing receipt address
 * a one-time warning: the first press shows it, a second press without edits continues, and any
 * edit to the mobile or email text re-arms it.
 */
package com.talrono.android.library.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrono.android.api.data.BaseData;
import com.talrono.android.api.data.PaymentCardRequest;
import com.talrono.android.api.exception.InvalidDataException;
import com.talrono.android.api.exception.MissingDataException;
import com.talrono.android.api.util.DeviceUuidFactory;
import com.talrono.android.library.R;
import com.talrono.android.library.ui.HelpButton;
import com.talrono.android.library.ui.PriceTextView;
import com.talrono.android.library.utils.LatLon;

/**
 * Subclasses provide the location and the add-card intent, and may override the two visibility
 * hooks.
 */
public abstract class PaymentValidationFragment extends PaymentFragment {

    EditText mobileText;
    EditText emailText;
    
    HelpButton infoButtonID;
    HelpButton infoButtonAmount;
    HelpButton infoButtonPhone;
    HelpButton infoButtonEmail;
    
    View mobileContainer;
    View emailContainer;
    
    /**
     * Set by submit when it reaches the receipt-address check, and reset by the mobile and email
     * watchers so that changing either field re-arms the warning.
     */
    boolean receiptAddressesConfirmed = false;
    
    /**
     * Starts the add-card activity with the session bundle; unlike the other handovers in these
     * fragments, the current activity is not finished.
     */
    protected final void goToAddCardActivity() {
        startActivityWithSessionBundle(getAddCardActivityIntent());
    }
    
    @Override
    protected int getLayoutID() {
        return R.layout.validate;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(getLayoutID(), container, false);

        merchantIdText = (EditText)v.findViewById(R.id.merchantIdText);
        amountText = (PriceTextView)v.findViewById(R.id.amountText);
        mobileText = (EditText)v.findViewById(R.id.mobileText);
        emailText = (EditText)v.findViewById(R.id.emailText);
        message = (TextView)v.findViewById(R.id.message);

        // Session values fill the fields first; the intent extras read below take precedence
        // because they are applied afterwards.
        String tmp = getSessionVar("amount");
        if(!BaseData.isBlank(tmp)) {
            amountText.setText(getAmountDisplay(tmp));
        }
        
        tmp = getSessionVar("judoId");
        if(!BaseData.isBlank(tmp)) {
            merchantIdText.setText(tmp);
            // The merchant name lookup is triggered only when a merchant id is already known.
            retrieveMerchantName();
        }
        
        tmp = getSessionVar("emailAddress");
        if(!BaseData.isBlank(tmp)) {
            emailText.setText(tmp);
        }
        
        tmp = getSessionVar("mobileNumber");
        if(!BaseData.isBlank(tmp)) {
            mobileText.setText(tmp);
        }
        
        if(BaseData.isBlank(getSessionVar("yourConsumerReference"))) {
            setSessionVar("yourConsumerReference", new DeviceUuidFactory(getContext()).getDeviceUuid());
        }
        
        infoButtonID = (HelpButton)v.findViewById(R.id.infoButtonID);
        infoButtonAmount = (HelpButton)v.findViewById(R.id.infoButtonAmount);
        infoButtonPhone = (HelpButton)v.findViewById(R.id.infoButtonPhone);
        infoButtonEmail = (HelpButton)v.findViewById(R.id.infoButtonEmail);
        mobileContainer = v.findViewById(R.id.mobileContainer);
        emailContainer = v.findViewById(R.id.emailContainer);

        // GONE rather than INVISIBLE, so hidden contact rows take no space; submit checks the same
        // hooks and never reads a hidden field.
        mobileContainer.setVisibility(isMobileNumberVisible() ? View.VISIBLE : View.GONE);
        emailContainer.setVisibility(isEmailVisible() ? View.VISIBLE : View.GONE);
        
        // If called with Intent extras
        String mID = getActivity().getIntent().getStringExtra("judoId");
        // An extra judoId overrides the session value set above and triggers another merchant
        // lookup.
        if(!BaseData.isBlank(mID)) {
            if(merchantIdText != null) {
                merchantIdText.setText(mID);
            }
            retrieveMerchantName();
        }
        
        String amt = getActivity().getIntent().getStringExtra("amount");
        if(!BaseData.isBlank(amt)) {
            if(amountText != null) {
                // The amount extra is set as given, without the getAmountDisplay formatting that
                // the session value gets.
                amountText.setText(amt);
            }
            showPaymentMessage();
        }
        
        // Thirteen or more characters is treated as a complete id: the merchant name is fetched
        // and focus moves to the amount. The check runs on every change at that length or more, so
        // each further keystroke repeats the lookup.
        merchantIdText.addTextChangedListener(new SimpleTextWatcher(){
            @Override
            public void onTextChanged(CharSequence s) {
                if(s.toString().length() >= 13){
                    retrieveMerchantName();
                    amountText.requestFocus();
                }
            }
        });

        // Leaving the amount field shows the payment message and moves focus to the mobile field,
        // but only when the amount is non-blank.
        amountText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus && !BaseData.isBlank(amountText.getText())) {
                    // Good point to show the message
                    showPaymentMessage();
                    mobileText.requestFocus();
                }
            }
        });
        
        // HelpButton passes isHelp: true shows help, false clears the field. The watcher below
        // sets that state from whether the field is blank, so an empty field offers help and a
        // filled one offers clearing.
        infoButtonID.setHelpClickListener(new HelpButton.HelpClickListener(){
            @Override
            public void onClick(boolean isHelp) {
                if(isHelp){
                    LinearLayout v = new LinearLayout(getContext());
                    v.setOrientation(LinearLayout.VERTICAL);
                    v.setGravity(Gravity.CENTER);

                    TextView text = new TextView(getContext());
                    int dp5 = toPixels(5);
                    text.setPadding(dp5, dp5, dp5, dp5);
                    text.setText(getString(R.string.help_judo_text));
                    v.addView(text, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    
                    ImageView image = new ImageView(getContext());
                    image.setPadding(dp5, dp5, dp5, dp5);
                    image.setImageResource(R.drawable.ic_card_judo_id_lrg);
                    image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // The image takes 70% of the screen width, truncated to an int (720 px gives
                    // 504 px), and its height comes from getHeightAtWidth for that width.
                    int width = (int) (getScreenWidth() * 0.7f);
                    int height = getHeightAtWidth(560,361,width);
                    v.addView(image, width, height);
                    
                    showConfirmation(getString(R.string.help_judo_header), v);
                }
                else {
                    merchantIdText.setText("");
                }
            }
        });
        // This is a second watcher on the same field, and both run on each change.
        merchantIdText.addTextChangedListener(new SimpleTextWatcher(){
            @Override
            public void onTextChanged(CharSequence s) {
                infoButtonID.setHelp(BaseData.isBlank(s));
            }
        });
        
        infoButtonAmount.setHelpClickListener(new HelpButton.HelpClickListener(){
            @Override
            public void onClick(boolean isHelp) {
                if(isHelp){
                    showMessage(getString(R.string.help_amount_header), getString(R.string.help_amount_text));
                }
                else {
                    amountText.setText("");
                }
            }
        });
        amountText.addTextChangedListener(new SimpleTextWatcher(){
            @Override
            public void onTextChanged(CharSequence s) {
                infoButtonAmount.setHelp(BaseData.isBlank(s));
            }
        });
        
        infoButtonPhone.setHelpClickListener(new HelpButton.HelpClickListener(){
            @Override
            public void onClick(boolean isHelp) {
                if(isHelp){
                    showMessage(getString(R.string.help_mob_header), getString(R.string.help_mob_text));
                }
                else {
                    mobileText.setText("");
                }
            }
        });
        // Any edit to the mobile number also clears receiptAddressesConfirmed, so the next submit
        // checks again for a missing receipt address.
        mobileText.addTextChangedListener(new SimpleTextWatcher(){
            @Override
            public void onTextChanged(CharSequence s) {
                infoButtonPhone.setHelp(BaseData.isBlank(s));
                receiptAddressesConfirmed = false;
            }
        });
        
        infoButtonEmail.setHelpClickListener(new HelpButton.HelpClickListener(){
            @Override
            public void onClick(boolean isHelp) {
                if(isHelp){
                    showMessage(getString(R.string.help_email_header), getString(R.string.help_email_text));
                }
                else {
                    emailText.setText("");
                }
            }
        });
        emailText.addTextChangedListener(new SimpleTextWatcher(){
            @Override
            public void onTextChanged(CharSequence s) {
                infoButtonEmail.setHelp(BaseData.isBlank(s));
                // Email edits re-arm the receipt warning in the same way as mobile edits.
                receiptAddressesConfirmed = false;
            }
        });
        
        // The pay button is a local variable here; its only role is to call submit.
        Button payButton = (Button)v.findViewById(R.id.payButton);
        payButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                submit();
            }
        });

        return v;
        
    }

    /**
     * Errors are reported rather than thrown. MissingDataException and InvalidDataException get
     * field-specific messages, and any other exception, including the receipt warnings below, goes
     * to showError.
     */
    private void submit() {
        try {
            PaymentCardRequest request = new PaymentCardRequest(getContext());
            request.setJudoId(merchantIdText.getText());
            // The session is updated before validation, so the values survive a failed attempt.
            setSessionVar("judoId", merchantIdText.getText());
            request.setAmount(amountText.getText());
            setSessionVar("amount", amountText.getText());

            CharSequence mobile = null;
            if(isMobileNumberVisible()) {
                mobile = mobileText.getText();
                // Blank input leaves the request's mobile number unset.
                if(!BaseData.isBlank(mobile)) {
                    request.setMobileNumber(mobile);
                }
                // The session stores the value read back from the request rather than the raw
                // field text, which keeps both in step: a cleared field removes it.
                setSessionVar("mobileNumber",request.getMobileNumber());
            }
            
            CharSequence email = null;
            if(isEmailVisible()) {
                email = emailText.getText();
                if(!BaseData.isBlank(email)) {
                    request.setEmailAddress(email);
                }
                setSessionVar("emailAddress",request.getEmailAddress());
            }
            
            // Location is optional; when getLocation returns null, the request carries no
            // coordinates.
            LatLon loc = getLocation();
            if(loc != null) {
                request.setLatitude(loc.getLatitude());
                request.setLongitude(loc.getLongitude());
            }
            
            // Validation comes before the receipt check, so a missing or invalid field fails
            // without setting receiptAddressesConfirmed.
            request.checkValidationValidity();
            
            // The flag is set before the checks, so the warning thrown below appears once, and
            // pressing pay again without editing mobile or email proceeds. For example, with both
            // fields visible and both blank, the first press shows the warning and the second goes
            // to add card.
            if(!receiptAddressesConfirmed) {
                receiptAddressesConfirmed = true;
                // Which warning applies depends on the visible rows. With both rows visible, a
                // warning needs both to be blank. With one row visible, only that field is
                // checked. With neither visible, there is no warning.
                if(isEmailVisible() && isMobileNumberVisible()) {
                    if(BaseData.isBlank(request.getEmailAddress()) && BaseData.isBlank(request.getMobileNumber())) {
                        throw new Exception("You have not specified an email address or mobile number. Please note that this means you won't receive a receipt.");
                    }
                }
                else if(isEmailVisible()) {
                    if(BaseData.isBlank(request.getEmailAddress())) {
                        throw new Exception("You have not specified an email address. Please note that this means you won't receive a receipt.");
                    }
                }
                else if(isMobileNumberVisible()) {
                    if(BaseData.isBlank(request.getMobileNumber())) {
                        throw new Exception("You have not specified a mobile number. Please note that this means you won't receive a receipt.");
                    }
                }
            }
            
            // Reached only when validation passed and the warning was either not needed or already
            // shown.
            goToAddCardActivity();
        }
        catch(MissingDataException mdex) {
            // Only judoId gets a tailored message here; other missing fields leave msg null.
            String msg = null;
            if("judoId".equals(mdex.getFieldName())) {
                msg = "Please enter a Judo Merchant ID";
            }
            
            showErrorMessage(msg, mdex);
        }
        catch(InvalidDataException idex) {
            String msg = null;
            if("amount".equals(idex.getFieldName())) {
                msg = "Please enter a valid amount";
            }
            
            showErrorMessage(msg, idex);
        }
        catch(Exception ex) {
            showError(ex);
        }
    }
    
    /**
     * Both hooks default to true. A subclass returning false hides the row in onCreateView, and
     * submit then neither reads nor stores that field nor warns about it.
     */
    public boolean isMobileNumberVisible() {
        return true;
    }
    
    public boolean isEmailVisible() {
        return true;
    }
    
    /**
     * May return null; submit then leaves the coordinates out.
     */
    public abstract LatLon getLocation();
    public abstract Intent getAddCardActivityIntent();
    
}
