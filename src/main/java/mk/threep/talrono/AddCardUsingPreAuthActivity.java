/*
 * Hosts the add-card-by-pre-authorisation fragment through BaseActivity's createFragment hook. The
 * only screen-specific link it supplies is the intent for the PIN entry activity.
 */
package mk.threep.talrono;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.talrono.android.library.fragment.AddCardUsingPreAuthFragment;

public class AddCardUsingPreAuthActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new AddCardUsingPreAuthFragmentImpl();
    }

    public static class AddCardUsingPreAuthFragmentImpl extends AddCardUsingPreAuthFragment {
        @Override
        public Intent getEnterPinActivityIntent() {
            return new Intent(getContext(), EnterPinActivity.class);
        }
    }
}
