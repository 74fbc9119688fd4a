/*
 * Changes the card PIN on a screen with three fields: old PIN, new PIN and confirm. Typing four
 * characters into the old or new field moves focus to the next field. Pressing "Go" in the confirm
 * field, or tapping the button, runs registerPin. registerPin checks the new PIN, then decrypts
 * the saved cards with the old PIN. It then wipes the encrypted store, sets the new PIN and saves
 * every card again under it. Subclasses supply the abstract members still left open by
 * BaseFragment.
 */
package com.talrono.android.library.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talrono.android.api.action.Callback;
import com.talrono.android.api.action.CardAction;
import com.talrono.android.api.data.BaseData;
import com.talrono.android.api.data.CardDetails;
import com.talrono.android.api.exception.InvalidDataException;
import com.talrono.android.api.exception.MissingDataException;
import com.talrono.android.library.R;

import java.util.List;

public abstract class ChangePinFragment extends BaseFragment {

	EditText tmpPinText;
	EditText newPinText;
	EditText cnfPinText;
	
	@Override
	protected int getLayoutID() {
		return R.layout.change_pin;
	}
	
	@Override
	public Intent getEnterPinActivityIntent() {
		return null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The view is inflated through the activity's inflater with attachToRoot false, so the
		// container only supplies layout parameters.
		View v = LayoutInflater.from(getActivity()).inflate(getLayoutID(), container, false);
		tmpPinText = (EditText)v.findViewById(R.id.tmpPinText);
		newPinText = (EditText)v.findViewById(R.id.newPinText);
		cnfPinText = (EditText)v.findViewById(R.id.cnfPinText);
		
		setFourDigitWatcher(tmpPinText);
		setFourDigitWatcher(newPinText);
		// Only the IME "Go" action submits. Other actions return false, so the default editor
		// handling still runs.
		cnfPinText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean actionTaken = false;
				if (actionId == EditorInfo.IME_ACTION_GO) {
					registerPin();
					actionTaken = true;
				}
				return actionTaken;
			}
		});
		
		Button regButton = (Button)v.findViewById(R.id.regButton);
		regButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				registerPin();
			}
		});
		
		// The keyboard opens on the old-PIN field, which is where the focus chain set up above
		// begins.
		showKeyboard(tmpPinText);
		return v;
	}
	
	/**
	 * Focus moves forward only when the watched field holds exactly 4 characters after a change:
	 * old goes to new, and new goes to confirm. Pasting four characters also moves focus, while a
	 * fifth character does not.
	 */
	private void setFourDigitWatcher(final EditText et) {
		et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 4) {
					if (et == tmpPinText) {
						newPinText.requestFocus();
					} else if (et == newPinText) {
						cnfPinText.requestFocus();
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	
	/**
	 * Only the new and confirm fields are compared and checked for blank and for four digits; the
	 * old PIN is checked only by listCards decrypting with it.
	 */
	private void registerPin() {
		try {
			// The keyboard is hidden before validation runs, so it also closes when validation
			// fails.
			hideKeyboard(cnfPinText);
			// The checks run in a fixed order. For example, new "12345" with confirm "12345"
			// passes the blank and match checks and then fails the length check. A blank new PIN
			// with a filled confirm fails as a mismatch.
			if (BaseData.isBlank(cnfPinText.getText())) {
				throw new MissingDataException("pin");
			} else if (!newPinText.getText().toString().equals(cnfPinText.getText().toString())) {
				throw new InvalidDataException("Sorry, these pins do not match!", "pin");
			} else if (newPinText.getText().length() != 4) {
				throw new InvalidDataException("Your PIN must be 4 digits", "pin");
			}
			
			// Validation failures throw before this line, so they never show progress. From here
			// on, progress is cleared either by onFinish or by the inner catch.
			showProgress(true);
			final CardAction ca = CardAction.getInstance();
			final String oldPin, newPin;
			try {
				oldPin = tmpPinText.getText().toString();
				newPin = newPinText.getText().toString();
				
				// Get the old cards
				ca.resetSecurePrefs();
				// The old PIN is proven only by listCards decrypting with it. A wrong old PIN
				// reaches onError, and nothing has been wiped at that point.
				ca.listCards(getContext(), oldPin, new Callback<List<CardDetails>>(getActivity()) {
					@Override
					protected void onSuccess(List<CardDetails> result) {
						try {
							// Order matters: wipe, set the new PIN, then re-save each card under
							// it and make the old default the default again. A failure partway
							// leaves only the cards saved so far, and the error is shown without
							// closing the screen.
							String defaultCard = ca.getDefaultCardLast4(getContext());
							ca.removeAllEncryptedData(getContext());
							ca.setPin(getContext(), newPin);
							for (CardDetails cd : result) {
								ca.saveCard(getContext(), cd, newPin);
							}
							ca.setDefaultCardLast4(getContext(), defaultCard);
							showConfirmation(null, "Your pin has been changed", false, "Ok", new Runnable() {
								@Override
								public void run() {
									// The screen closes only after the user acknowledges the
									// confirmation.
									getActivity().finish();
								}
							});
						} catch (Exception e) {
							showError(e);
						}
					}
					
					@Override
					protected void onError(Exception e) {
						super.onError(e);
						showError(e);
					}
					
					@Override
					public void onFinish() {
						showProgress(false);
					}
				});
			} catch (Exception e) {
				// This catches exceptions thrown synchronously by resetSecurePrefs or listCards.
				// Progress is cleared here rather than relying on onFinish.
				showProgress(false);
				showError(e);
			}
				
		} catch (Exception e) {
			showError(e);
		}
	}
	
}
