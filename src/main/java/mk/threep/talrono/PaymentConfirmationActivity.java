/*
 * Hosts the payment confirmation fragment, giving it intents for viewing the receipt and for PIN
 * entry. It also gives a home intent that leads out of the payment screens.
 */
package mk.threep.talrono;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.talrono.android.library.fragment.PaymentConfirmationFragment;

import mk.threep.taxitabs.activities.BookingActivity;

public class PaymentConfirmationActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new PaymentConfirmationFragmentImpl();
    }

    public static class PaymentConfirmationFragmentImpl extends PaymentConfirmationFragment {
        @Override
        public Intent getViewReceiptActivityIntent() {
            return new Intent(getContext(), ViewReceiptActivity.class);
        }

        @Override
        public Intent getHomeIntent() {
            // Home leads to the booking activity in the taxitabs package, outside this package of
            // payment screens.
            return new Intent(getContext(), BookingActivity.class);
        }

        @Override
        public Intent getEnterPinActivityIntent() {
            return new Intent(getContext(), EnterPinActivity.class);
        }
    }

}
