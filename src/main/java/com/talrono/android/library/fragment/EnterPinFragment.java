/*
 * Asks for the PIN, checks it, and returns it to the calling activity as the "PIN" extra with
 * RESULT_OK. When a PIN is stored, a single field is shown; the fourth character starts a
 * background thread that hides the keyboard and runs login. With no stored PIN, or on a tap of the
 * forgot-PIN icon, the registration activity is started with request code 667. The PIN that
 * activity returns is passed back to the caller the same way. A wrong PIN shows the attempts left,
 * and a destroyed PIN ends with RESULT_FIRST_USER.
 */
package com.talrono.android.library.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.talrono.android.api.action.CardAction;
import com.talrono.android.api.exception.PinDestroyedException;
import com.talrono.android.api.exception.PinEmptyException;
import com.talrono.android.api.exception.PinWrongException;
import com.talrono.android.library.R;

public abstract class EnterPinFragment extends BaseFragment {

	View contentPanel;
	EditText pinText;
	ImageView forgotPin;
	ViewGroup pinConfirmLayout;
	
	@Override
	protected int getLayoutID() {
		return R.layout.pin;
	}

	@Override
	public Intent getEnterPinActivityIntent() {
		// This fragment is itself the PIN entry screen, so asking it for an entry-PIN intent
		// throws.
		throw new RuntimeException("Why are we calling this here?!");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentPanel = LayoutInflater.from(getActivity()).inflate(getLayoutID(), container, false);
		// Secure prefs are reset before hasPin decides which path to take.
		CardAction.getInstance().resetSecurePrefs();
		if (hasPin()) {
			pinText = (EditText)contentPanel.findViewById(R.id.pinText);
			// Login needs the PIN only once, so the confirm text and its layout are hidden.
			contentPanel.findViewById(R.id.pinConfirmText).setVisibility(View.GONE);
			pinConfirmLayout = (ViewGroup)contentPanel.findViewById(R.id.pinConfirmLayout);
			forgotPin = (ImageView)contentPanel.findViewById(R.id.forgotPin);
			pinConfirmLayout.setVisibility(View.GONE);
			pinText.addTextChangedListener(new PinWatcher(new Runnable() {
				@Override
				public void run() {
					hideKeyboard(pinText);
					login();
				}
			}));
			forgotPin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					registerPin();
				}
			});
			showKeyboard(pinText);
		} else {
			// With no stored PIN, registration starts at once, and the inflated panel is still
			// returned as the view.
			registerPin();
		}
		return contentPanel;
	}
	
	private void registerPin() {
		startActivityForResultWithSessionBundle(getRegisterPinIntent(), 667);
	}
	
	abstract public Intent getRegisterPinIntent();
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 667 matches the request code used in registerPin. Any other code is handed to super.
		if (requestCode == 667) {
			if (resultCode == Activity.RESULT_OK) {
				// The PIN from registration is forwarded unchanged under the same "PIN" key that
				// login uses.
				String pin = data.getStringExtra("PIN");
				
				Intent i = new Intent();
				i.putExtra("PIN", pin);
				getActivity().setResult(Activity.RESULT_OK, i);
				getActivity().finish();
			} else {
				Log.w(getLogcatTag(), "Something went wrong: " + resultCode);
				// With no PIN this screen has no entry views: the caller gets RESULT_CANCELED.
				if (!hasPin()) getActivity().finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Runs on the thread started by PinWatcher. checkPin signals failure by throwing, so only a
	 * passing PIN reaches setResult and finish. The finally block clears progress on every path.
	 */
	private void login() {
		try {
			CardAction ca = CardAction.getInstance();
			CharSequence pin = pinText.getText();
			showProgress(true);
			ca.checkPin(getContext(), pin);
			showProgress(false);
			Intent i = new Intent();
			i.putExtra("PIN", pin.toString());
			getActivity().setResult(Activity.RESULT_OK, i);
			getActivity().finish();
		} catch (PinWrongException e) {
			int numAttemptsLeft = e.getAttemptsRemaining();
			String err;
			// For example, 2 attempts left uses the multi-attempt string with the number 2. A
			// count of 1 or less uses the last-attempt warning.
			if (numAttemptsLeft > 1) {
				err = getString(R.string.wrong_pin_warn_multi, numAttemptsLeft);
			} else {
				err = getString(R.string.wrong_pin_warn_last);
			}
			showConfirmation(null, err, false, "Ok", new Runnable() {
				@Override
				public void run() {
					h.post(new Runnable() {
						@Override
						public void run() {
							pinText.setText("");
						}
					});
					showKeyboard(pinText);
				}
			});
			return;
		} catch (PinEmptyException e) {
			showError(getString(R.string.wrong_pin_empty));
			return;
		} catch (PinDestroyedException e) {
			showConfirmation(null, getString(R.string.wrong_pin_destroyed, e.getAttemptsMade()), false, "Ok", new Runnable() {
				@Override
				public void run() {
					// RESULT_FIRST_USER lets the caller tell a destroyed PIN apart from RESULT_OK
					// and RESULT_CANCELED.
					getActivity().setResult(Activity.RESULT_FIRST_USER);
					getActivity().finish();
				}
			});
			return;
		} catch (Exception e) {
			showError(e);
			return;
		} finally {
			showProgress(false);
		}
	}
	
	/**
	 * Starts a new thread running the action each time a change leaves the text at exactly 4
	 * characters. Deleting a fifth character, which brings the length back to 4, fires it again.
	 * Clearing the field to empty does not fire it.
	 */
	class PinWatcher implements TextWatcher {
		
		Runnable action;
		
		PinWatcher(Runnable action) {
			this.action = action;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable s) {}
	
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() == 4) {
				new Thread(action).start();
			}
		}
	}
	
	public abstract Intent getPaymentConfirmationIntent();
}
