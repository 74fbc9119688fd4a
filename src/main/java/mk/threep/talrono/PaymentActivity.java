/*
 * Hosts the token payment fragment and links its steps to local activities: the payment validation
 * screen, the payment confirmation screen and PIN entry. Each hook returns a fresh intent built
 * from the fragment's context, so the fragment decides when to start them.
 */
package mk.threep.talrono;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.talrono.android.library.fragment.PaymentTokenFragment;

public class PaymentActivity extends BaseActivity {
    @Override
    protected Fragment createFragment() {
        return new PaymentTokenFragmentImpl();
    }

    public static class PaymentTokenFragmentImpl extends PaymentTokenFragment {

        @Override
        public Intent getPaymentValidateIntent() {
            return new Intent(getContext(), PaymentValidationActivity.class);
        }

        @Override
        public Intent getPaymentConfirmationIntent() {
            return new Intent(getContext(), PaymentConfirmationActivity.class);
        }

        @Override
        public Intent getEnterPinActivityIntent() {
            return new Intent(getContext(), EnterPinActivity.class);
        }
    }
}
