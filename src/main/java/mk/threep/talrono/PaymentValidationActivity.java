/*
 * Hosts the payment validation fragment and gives it the device location plus intents for adding a
 * card and entering a PIN. The location is not stored here but fetched on each call from the
 * hosting BaseActivity.
 */
package mk.threep.talrono;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.talrono.android.library.fragment.PaymentValidationFragment;
import com.talrono.android.library.utils.LatLon;

public class PaymentValidationActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new PaymentValidationFragmentImpl();
    }

    public static class PaymentValidationFragmentImpl extends PaymentValidationFragment {

        @Override
        public LatLon getLocation() {
            // The cast relies on the hosting activity being a BaseActivity, which holds when
            // PaymentValidationActivity creates the fragment.
            return ((BaseActivity)getActivity()).getLocation();
        }

        @Override
        public Intent getAddCardActivityIntent() {
            return new Intent(getContext(), AddCardActivity.class);
        }

        @Override
        public Intent getEnterPinActivityIntent() {
            return new Intent(getContext(), EnterPinActivity.class);
        }
    }

}
