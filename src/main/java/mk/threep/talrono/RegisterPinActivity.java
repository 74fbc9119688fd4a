/*
 * Hosts the PIN registration fragment through BaseActivity's createFragment hook, supplying only
 * the intent for the PIN entry activity.
 */
package mk.threep.talrono;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.talrono.android.library.fragment.RegisterPinFragment;

public class RegisterPinActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new RegisterPinFragmentImpl();
    }

    public static class RegisterPinFragmentImpl extends RegisterPinFragment {
        @Override
        public Intent getEnterPinActivityIntent() {
            return new Intent(getContext(), EnterPinActivity.class);
        }
    }

}
