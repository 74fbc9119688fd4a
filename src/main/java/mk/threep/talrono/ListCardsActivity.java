/*
 * Hosts the card list fragment and points its navigation hooks at local activities. From the list
 * the user can go to PIN entry or to adding a card by pre-authorisation. Each intent is built from
 * the fragment's own context.
 */
package mk.threep.talrono;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.talrono.android.library.fragment.ListCardsFragment;

public class ListCardsActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new ListCardsFragmentImpl();
    }

    public static class ListCardsFragmentImpl extends ListCardsFragment {
        @Override
        public Intent getEnterPinActivityIntent() {
            return new Intent(getContext(), EnterPinActivity.class);
        }

        @Override
        public Intent getAddCardUsingPreAuthIntent() {
            return new Intent(getContext(), AddCardUsingPreAuthActivity.class);
        }
    }

}
