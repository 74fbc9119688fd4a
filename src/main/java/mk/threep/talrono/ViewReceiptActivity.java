/*
 * Hosts the receipt view fragment through BaseActivity's createFragment hook, with the PIN entry
 * activity as its only navigation link.
 */
package mk.threep.talrono;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.talrono.android.library.fragment.ViewReceiptFragment;

public class ViewReceiptActivity extends BaseActivity {
    @Override
    protected Fragment createFragment() {
        return new ViewReceiptImpl();
    }

    public static class ViewReceiptImpl extends ViewReceiptFragment {
        @Override
        public Intent getEnterPinActivityIntent() {
            return new Intent(getContext(), EnterPinActivity.class);
        }
    }
}
