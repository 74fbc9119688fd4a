/*
 * Hosts the receipt confirmation fragment, linking it to the payment confirmation screen, PIN
 * entry and the booking activity as home. All three intents are created on demand from the
 * fragment's context.
 */
package mk.threep.talrono;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.talrono.android.library.fragment.ReceiptConfirmFragment;

import mk.threep.taxitabs.activities.BookingActivity;

public class ReceiptConfirmActivity extends BaseActivity {
    @Override
    protected Fragment createFragment() {
        return new ReceiptConfirmFragmentImpl();
    }

    public static class ReceiptConfirmFragmentImpl extends ReceiptConfirmFragment {
        @Override
        public Intent getPaymentConfirmationIntent() {
            return new Intent(getContext(), PaymentConfirmationActivity.class);
        }

        @Override
        public Intent getEnterPinActivityIntent() {
            return new Intent(getContext(), EnterPinActivity.class);
        }

        @Override
        public Intent getHomeIntent() {
            return new Intent(getContext(), BookingActivity.class);
        }
    }
}
