/*
 * Hosts the add-card fragment through BaseActivity's createFragment hook and gives it intents for
 * the receipt confirmation, receipt viewing and PIN entry screens. Pressing back shows a
 * cancellation toast and finishes the activity, replacing the default back handling.
 */
package mk.threep.talrono;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.talrono.android.library.fragment.AddCardFragment;

import mk.threep.taxi.demo.R;

public class AddCardActivity extends BaseActivity {
    @Override
    protected Fragment createFragment() {
        return new AddCardFragmentImpl();
    }

    @Override
    public void onBackPressed() {
        // The toast is built on the application context rather than this activity, which is
        // finished on the next line.
        Toast.makeText(getApplicationContext(), getString(R.string.toast_paypal_canceled), Toast.LENGTH_SHORT).show();
        finish();
    }

    public static class AddCardFragmentImpl extends AddCardFragment {
        @Override
        public Intent getReceiptConfirmIntent() {
            return new Intent(getContext(), ReceiptConfirmActivity.class);
        }

        @Override
        public Intent getViewReceiptActivityIntent() {
            return new Intent(getContext(), ViewReceiptActivity.class);
        }

        @Override
        public Intent getEnterPinActivityIntent() {
            return new Intent(getContext(), EnterPinActivity.class);
        }
    }
}
