/*
 * Supplies the shared behaviour of the payment screens' fragments: a session bundle read lazily
 * from the host activity's intent and copied into every activity they start, a PIN obtained once
 * per fragment through a separate PIN activity, and dialog, progress and keyboard helpers. The UI
 * helpers post their work to h, so worker threads such as the list loader may call them, and each
 * posted runnable reads getActivity() only when it runs. The PIN flow runs from retrievePin to the
 * PIN screen, then onActivityResult, then the subclass hook onPinRetrieved; a cancelled PIN screen
 * finishes the host activity.
 */
package com.talrono.android.library.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.talrono.android.api.action.CardAction;
import com.talrono.android.api.data.PaymentResponse;
import com.talrono.android.library.R;

/**
 * Base of every screen: its session, the PIN it asks for, and dialogs, progress and keyboard that
 * may be called from any thread (they post to the main thread through h).
 */
public abstract class BaseFragment extends Fragment {

	/** The session's keys carry this prefix in the bundle that goes from screen to screen. */
	public static final String SESSION_PREFIX = "TalroNo-";

	/**
	 * Request code that marks the PIN screen's result in onActivityResult; results with any other
	 * code go to the superclass.
	 */
	private static final int PIN_REQUEST = 666;

	/**
	 * Bound to the main looper, so posts from any thread run on the UI thread in the order they
	 * were posted.
	 */
	protected final Handler h = new Handler(Looper.getMainLooper());

	/**
	 * Cached on first use by getSessionBundle; writes go to this cached bundle and reach later
	 * screens only through the start helpers.
	 */
	private Bundle session;
	/**
	 * The PIN from the last successful PIN screen, kept for this fragment's lifetime so that
	 * retrievePin can answer at once; it is null until then.
	 */
	private String pin;
	/**
	 * Non-null exactly while a dialog from showProgress is up, which makes a repeated show(true)
	 * or show(false) do nothing.
	 */
	private ProgressDialog progress;

	protected abstract int getLayoutID();

	/**
	 * Intent for the PIN entry activity that retrievePin starts; it must return RESULT_OK with a
	 * "PIN" string extra.
	 */
	public abstract Intent getEnterPinActivityIntent();

	/**
	 * Returns the host activity, which is null while the fragment is detached.
	 */
	public Context getContext() {
		return getActivity();
	}

	protected String getLogcatTag() {
		return getClass().getSimpleName();
	}

	/**
	 * Asks the card library whether a PIN is stored; it does not look at the cached pin field.
	 */
	protected boolean hasPin() {
		return CardAction.getInstance().hasPin(getContext());
	}

	/**
	 * Gives the PIN to onPinRetrieved: at once when this screen has it, else from the PIN screen.
	 * Leaving the PIN screen without one closes this screen.
	 */
	protected void retrievePin() {
		// A PIN cached from an earlier round is handed over synchronously on the caller's thread.
		if (pin != null) {
			onPinRetrieved(pin);
			return;
		}
		// Posting moves the start onto the main thread, and the finishing check skips it when the
		// host is already closing.
		h.post(new Runnable() {
			@Override
			public void run() {
				if (!getActivity().isFinishing()) {
					startActivityForResultWithSessionBundle(getEnterPinActivityIntent(), PIN_REQUEST);
				}
			}
		});
	}

	protected void onPinRetrieved(String pin) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes get the default handling.
		if (requestCode != PIN_REQUEST) {
			super.onActivityResult(requestCode, resultCode, data);
		} else if (resultCode == Activity.RESULT_OK) {
			// Caches the PIN before calling the hook, so later retrievePin calls skip the PIN
			// screen.
			pin = data.getStringExtra("PIN");
			onPinRetrieved(pin);
		} else {
			// Any result other than OK, such as backing out, closes the host activity instead of
			// calling the hook.
			getActivity().finish();
		}
	}

	/**
	 * On first call takes the host intent's extras, or an empty bundle when there are none, and
	 * returns that same instance from then on.
	 */
	public Bundle getSessionBundle() {
		if (session == null) {
			Bundle extras = getActivity().getIntent().getExtras();
			session = extras == null ? new Bundle() : extras;
		}
		return session;
	}

	/**
	 * The key is the name with SESSION_PREFIX in front, so "amount" is read from "TalroNo-amount";
	 * an absent key gives null.
	 */
	public String getSessionVar(String name) {
		return getSessionBundle().getString(SESSION_PREFIX + name);
	}

	/**
	 * Stores the value's text; null removes the variable.
	 */
	public void setSessionVar(String name, CharSequence value) {
		if (value == null) {
			getSessionBundle().remove(SESSION_PREFIX + name);
		} else {
			// Only text is stored, so a value carrying spans, such as an Editable, is flattened by
			// toString.
			getSessionBundle().putString(SESSION_PREFIX + name, value.toString());
		}
	}

	public void setSessionVar(String name, float value) {
		// Stored as text, so 2.5f becomes "2.5" and reads back through getSessionFloat.
		setSessionVar(name, String.valueOf(value));
	}

	public Float getSessionFloat(String name) {
		// A missing variable makes Float.valueOf(null) throw, and so does unparseable text; both
		// cases return null.
		try {
			return Float.valueOf(getSessionVar(name));
		} catch (Exception e) {
			return null;
		}
	}

	public Integer getSessionInt(String name) {
		try {
			// Integer.valueOf rejects "4.5", so a float-valued variable gives null here, while
			// "077" gives 77.
			return Integer.valueOf(getSessionVar(name));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Clears the four receipt variables so that screens started later do not carry the previous
	 * payment's receipt.
	 */
	protected void removeReceiptVars() {
		setSessionVar(PaymentResponse.RECEIPT_ID, null);
		setSessionVar(PaymentResponse.AMOUNT, null);
		setSessionVar(PaymentResponse.RAW_RECEIPT, null);
		setSessionVar(PaymentResponse.MERCHANT_NAME, null);
	}

	public void startActivityWithSessionBundle(Intent intent) {
		// Copies the session into the intent's extras, where the next screen's getSessionBundle
		// finds it.
		intent.putExtras(getSessionBundle());
		startActivity(intent);
	}

	public void startActivityForResultWithSessionBundle(Intent intent, int requestCode) {
		intent.putExtras(getSessionBundle());
		startActivityForResult(intent, requestCode);
	}

	/**
	 * The null checks run on the main thread and keep at most one indeterminate dialog with the
	 * pending-payment text.
	 */
	public void showProgress(final boolean show) {
		h.post(new Runnable() {
			@Override
			public void run() {
				if (show && progress == null) {
					progress = ProgressDialog.show(getActivity(), null, getString(R.string.payment_pending), true);
				} else if (!show && progress != null) {
					progress.dismiss();
					progress = null;
				}
			}
		});
	}

	public void showError(Exception e) {
		// Null text makes the exception's message the one shown.
		showErrorMessage(null, e);
	}

	public void showError(String text) {
		showMessage(null, text);
	}

	/**
	 * Shows the text when given, else the exception's message.
	 */
	public void showErrorMessage(String text, Exception e) {
		// Logs the stack trace under the class's simple name; e must not be null because its
		// message is read here.
		Log.e(getLogcatTag(), e.getMessage(), e);
		showMessage(null, text != null ? text : e.getMessage());
	}

	public void showMessage(String title, String text) {
		// An OK button with no action on a cancelable dialog.
		showConfirmation(title, text, true, getString(R.string.ok), null);
	}

	/**
	 * A null action leaves the button without a listener, so it only closes the dialog.
	 */
	public void showConfirmation(final String title, final String text, final boolean cancelable, final String buttonText, final Runnable action) {
		h.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(text).setCancelable(cancelable)
						.setPositiveButton(buttonText, onClickRun(action)).show();
			}
		});
	}

	public void showConfirmation(final String title, final View view) {
		h.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(getActivity()).setTitle(title).setView(view)
						.setPositiveButton(getString(R.string.ok), null).show();
			}
		});
	}

	/**
	 * text1 and action1 make the positive button, and text2 and action2 make the negative one.
	 */
	public void showChoice(final String title, final String text, final boolean cancelable, final String text1, final Runnable action1, final String text2, final Runnable action2) {
		h.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(text).setCancelable(cancelable)
						.setPositiveButton(text1, onClickRun(action1)).setNegativeButton(text2, onClickRun(action2)).show();
			}
		});
	}

	/**
	 * Wraps a Runnable as a click listener, or returns null for a null action so the button only
	 * dismisses.
	 */
	private static DialogInterface.OnClickListener onClickRun(final Runnable action) {
		return action == null ? null : new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				action.run();
			}
		};
	}

	public void showKeyboard(final View view) {
		h.post(new Runnable() {
			@Override
			public void run() {
				// Focus comes first because showSoftInput acts on the view that has focus.
				view.requestFocus();
				inputMethodManager().showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	public void hideKeyboard(final View view) {
		h.post(new Runnable() {
			@Override
			public void run() {
				inputMethodManager().hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});
	}

	private InputMethodManager inputMethodManager() {
		return (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Scales by display density and rounds, so 10 dp at density 1.5 gives 15 pixels.
	 */
	public int toPixels(int dp) {
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	public int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * The height of a w x h image shown at the given width.
	 */
	public int getHeightAtWidth(int w, int h, int width) {
		// Parameter h is the image height and hides the handler field. Float division keeps the
		// aspect ratio before rounding: a 560 x 361 image at width 280 gives round(361 * 280 /
		// 560) = round(180.5) = 181.
		return Math.round((float) h * width / w);
	}
}
