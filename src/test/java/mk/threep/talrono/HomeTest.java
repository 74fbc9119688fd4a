/*
 * Checks that the package's launcher intent names the home screen, then opens home with that
 * intent and clicks each of its three buttons, reading the started activity's class from
 * Robolectric's record of started intents.
 */
package mk.threep.talrono;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mk.threep.taxi.demo.R;
import mk.threep.taxitabs.activities.BookingActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void theLauncherIsHomeAndItsControlsOpenPaymentReceiptsAndSettings() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("mk.threep.taxi.demo");
        assertEquals(BookingActivity.class.getName(), launcher.getComponent().getClassName());

        BookingActivity home = Screens.open(BookingActivity.class, launcher);
        assertEquals(PaymentActivity.class.getName(), opened(home, R.id.btn_credit_card));
        assertEquals(ListReceiptsActivity.class.getName(), opened(home, R.id.receiptButton));
        assertEquals(SettingsActivity.class.getName(), opened(home, R.id.btn_account));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each click is checked against its
     * own start.
     */
    private static String opened(Activity home, int control) {
        Screens.click(home, control);
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }
}
