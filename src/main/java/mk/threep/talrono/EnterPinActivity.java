/*
 * Hosts the library's PIN entry fragment and supplies the two app screens it opens: PIN
 * registration and payment confirmation. The fragment subclass is public and static so that the
 * framework can re-create it.
 */
package mk.threep.talrono;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.talrono.android.library.fragment.EnterPinFragment;

/**
 * Hosts the PIN entry fragment, pointing it at the registration and confirmation screens.
 */
public class EnterPinActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new EnterPinFragmentImpl();
    }

    public static class EnterPinFragmentImpl extends EnterPinFragment {
        @Override
        public Intent getRegisterPinIntent() {
            return new Intent(getContext(), RegisterPinActivity.class);
        }

        @Override
        public Intent getPaymentConfirmationIntent() {
            return new Intent(getContext(), PaymentConfirmationActivity.class);
        }
    }
}
