/*
 * Hosts the receipt list fragment and opens ViewReceiptActivity to show a chosen receipt. Unlike
 * the other screens here, it supplies null instead of a PIN entry intent.
 */
package mk.threep.talrono;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.talrono.android.library.fragment.ListReceiptsFragment;

public class ListReceiptsActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new ListReceiptsFragmentImpl();
    }

    public static class ListReceiptsFragmentImpl extends ListReceiptsFragment {
        @Override
        public Intent getShowReceiptActivityIntent() {
            return new Intent(getContext(), ViewReceiptActivity.class);
        }

        @Override
        public Intent getEnterPinActivityIntent() {
            return null;
        }
    }

}
