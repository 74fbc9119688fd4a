/*
 * Hosts the PIN change fragment unchanged, and the empty nested subclass only gives createFragment
 * a concrete type to create.
 */
package mk.threep.talrono;

import android.support.v4.app.Fragment;

import com.talrono.android.library.fragment.ChangePinFragment;

public class ChangePinActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new ChangePinFragmentImpl();
    }

    public static class ChangePinFragmentImpl extends ChangePinFragment {
    }
}
