/*
 * Registers a new four-character PIN by having the user type it twice. onCreateView inflates the
 * layout and looks up the views, then doLayout attaches two PinWatcher listeners. Filling the
 * confirm field moves focus to the PIN field, and filling the PIN field calls login on a worker
 * thread. login compares both entries and stores the PIN through CardAction. It then saves the
 * card of a session receipt if one is named, and hands the PIN back to the calling activity as its
 * result. The forgot-PIN dialog wipes stored encrypted data and reruns doLayout.
 */
package com.talrono.android.library.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talrono.android.api.action.CardAction;
import com.talrono.android.api.action.ConsumerAction;
import com.talrono.android.api.data.BaseData;
import com.talrono.android.api.data.Receipt;
import com.talrono.android.api.exception.PinDestroyedException;
import com.talrono.android.api.exception.PinEmptyException;
import com.talrono.android.api.exception.PinWrongException;
import com.talrono.android.library.R;

public abstract class RegisterPinFragment extends BaseFragment {
    /**
     * Root view inflated in onCreateView; the other view fields are found inside it, so it must be
     * set before doLayout runs.
     */
    View contentPanel;
    TextView message;
    ViewGroup pinConfirmLayout;
    EditText pinText;
    EditText pinConfirmText;

    @Override
    public Intent getEnterPinActivityIntent() {
        // Always throws, so callers must not ask this fragment for a PIN entry intent.
        throw new RuntimeException("Why are we calling this here?!");
    }

    @Override
    protected int getLayoutID() {
        return R.layout.pin;
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself. The lookups below need this root, and doLayout needs all four fields set
        // first.
        this.contentPanel = LayoutInflater.from(this.getActivity()).inflate(this.getLayoutID(), container, false);
        this.pinText = (EditText)this.contentPanel.findViewById(R.id.pinText);
        this.pinConfirmText = (EditText)this.contentPanel.findViewById(R.id.pinConfirmText);
        this.pinConfirmLayout = (ViewGroup)this.contentPanel.findViewById(R.id.pinConfirmLayout);
        this.message = (TextView)this.contentPanel.findViewById(R.id.message);
        this.doLayout();



        return contentPanel;
    }


    /**
     * Prepares the type-it-twice form. It shows the pin_reset message only when hasPin reports an
     * existing PIN, always shows the confirm row and hides the forgot-PIN link. It then attaches
     * the watchers and puts focus on the confirm field first.
     */
    private void doLayout(){
        if(this.hasPin()) {
            this.message.setText(R.string.pin_reset);
            this.message.setVisibility(View.VISIBLE);

        }

	    this.pinConfirmLayout.setVisibility(View.VISIBLE);
	    this.pinText.setHint("Enter the pin again");
        this.contentPanel.findViewById(R.id.forgotPin).setVisibility(View.GONE);

        // The confirm field is filled first, and reaching four characters moves focus to pinText.
        // The watcher runs this action on a new thread, so the focus request is posted through h
        // rather than made on the view directly.
        this.pinConfirmText.addTextChangedListener(new PinWatcher(new Runnable() {
            @Override
            public void run() {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        pinText.requestFocus();
                    }

                });
            }
        }));

        // Second entry: reaching four characters here triggers login, which runs on the watcher's
        // worker thread.
        this.pinText.addTextChangedListener(new PinWatcher(new Runnable() {
            @Override
            public void run() {
                hideKeyboard(pinText);
                login();
            }
        }));

        // Offers a reset: Ok calls forget, while Cancel only dismisses the dialog.
        this.contentPanel.findViewById(R.id.forgotPin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(RegisterPinFragment.this.getString(R.string.pin_reset));
                builder.setCancelable(true);

                builder.setPositiveButton(
                        "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                forget();
                                dialog.dismiss();
                            }
                        }
                );

                builder.setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }
                );
            }
        });
        this.showKeyboard(this.pinConfirmText);
    }

    /**
     * Deletes all encrypted data CardAction holds for this context, then rebuilds the form via
     * doLayout, which attaches new watchers to the same fields.
     */
    private void forget(){
        CardAction ca = CardAction.getInstance();
        ca.removeAllEncryptedData(this.getContext());
        doLayout();
    }


    /** Runs the action on a new thread once 4 characters have been entered */
    class PinWatcher implements TextWatcher {
        /**
         * Started on a new thread each time the watched text is exactly four characters long.
         */
        Runnable action;
        PinWatcher(Runnable action){
            this.action = action;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fires on an exact length of 4, not at or above it. Typing 1234 triggers once, a
            // fifth character does not, and deleting back to four triggers again.
            if(s.length() == 4){
                new Thread(action).start();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Runs on a PinWatcher thread. It checks that both fields are non-blank and equal, stores the
     * PIN and optionally links the session receipt's card. It then finishes the activity with
     * RESULT_OK. Exceptions from these calls are turned into user messages below.
     */
    private void login() {
        try{
            CardAction ca    = CardAction.getInstance();

            CharSequence p1 = this.pinText.getText();
            CharSequence p2 = this.pinConfirmText.getText();

            // toString is needed because CharSequence does not promise content equality. For
            // example, 1234 against 1243 stops here before any store call.
            if(BaseData.isBlank(p1) || BaseData.isBlank(p2) || !p1.toString().equals(p2.toString())) {
                this.showError("The PINs don't match!");
                return;
            }

            this.showProgress(true);
            ca.setPin(this.getContext(), p1);
            this.showProgress(false);

            // When the session names a receipt, its card details are saved under the new PIN;
            // without receiptId only the PIN is set.
            String id = getSessionVar("receiptId");
            if(id != null){
                ConsumerAction cac = ConsumerAction.getInstance();
                Receipt r = cac.getReceipt(id);
                ca.saveCard(this.getContext(), r.getCardDetails(), p1.toString());
            }

            // The caller reads the chosen PIN back from the PIN extra.
            Intent i = new Intent();
            i.putExtra("PIN", p1.toString());
            this.getActivity().setResult(Activity.RESULT_OK, i);
            this.getActivity().finish();

        } catch (PinWrongException e){
            // With more than one attempt left the message carries the count, so 3 left gives
            // wrong_pin_warn_multi with 3; 1 or fewer gives the last-attempt warning.
            int numAttemptsLeft = e.getAttemptsRemaining();
            String err;
            if(numAttemptsLeft > 1) {
                err = this.getString(R.string.wrong_pin_warn_multi, numAttemptsLeft);
            } else {
                err = this.getString(R.string.wrong_pin_warn_last);
            }
            this.showError(err);
        } catch(PinEmptyException e) {
            this.showError(this.getString(R.string.wrong_pin_empty));
        } catch(PinDestroyedException e) {
            this.showError(this.getString(R.string.wrong_pin_destroyed, e.getAttemptsMade()));
            // RESULT_FIRST_USER tells the caller the PIN store was destroyed, as opposed to RESULT_OK.
            this.getActivity().setResult(Activity.RESULT_FIRST_USER);
            this.getActivity().finish();
        } catch (Exception e){
            // Any other failure is passed whole to showError, and the activity stays open.
            this.showError(e);
        }
    }


}
