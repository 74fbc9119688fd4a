/*
 * Hosts the settings fragment, whose hooks lead to the card list for changing cards, to the PIN
 * change screen and to the booking activity as home. PIN entry is not supported from this screen.
 */
package mk.threep.talrono;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.talrono.android.library.fragment.SettingsFragment;

import mk.threep.taxitabs.activities.BookingActivity;

public class SettingsActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new SettingsFragmentImpl();
    }

    public static class SettingsFragmentImpl extends SettingsFragment {
        @Override
        public Intent getChangeCardIntent() {
            return new Intent(getContext(), ListCardsActivity.class);
        }

        @Override
        public Intent getEnterPinActivityIntent() {
            // Any request from this fragment for a PIN entry intent throws, so the settings flow
            // must not route through PIN entry.
            throw new RuntimeException("No pin activity should be needed for this");
        }

        @Override
        public Intent getChangePinIntent() {
            return new Intent(getContext(), ChangePinActivity.class);
        }

        @Override
        public Intent getHomeIntent() {
            return new Intent(getContext(), BookingActivity.class);
        }
    }

}
