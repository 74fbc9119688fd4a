/*
 * Robolectric tests of the shared screen behaviour: help buttons that turn into clear buttons once
 * their field has text, a cancelled PIN screen closing its caller, the session carried from screen
 * to screen and stripped of receipt data at the end, session-variable parsing, and PIN caching.
 * They drive real activities through the Screens helpers and reach the BaseFragment hosted in
 * android.R.id.content.
 */
package mk.threep.talrono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talrono.android.api.action.CardAction;
import com.talrono.android.library.fragment.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import mk.threep.taxi.demo.R;
import mk.threep.taxitabs.activities.BookingActivity;

@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest {

    @Test
    public void helpButtonsShowTheirFieldsHelpWhileEmptyAndClearItOnceFilled() {
        // The merchant ID's help is checked on its own because it shows a view with a card image
        // instead of a text message.
        Activity v = Screens.open(PaymentValidationActivity.class);
        Screens.click(v, R.id.infoButtonID);
        ViewGroup help = (ViewGroup) shadowOf(Screens.dialog()).getView();
        ImageView card = (ImageView) help.getChildAt(1);
        // Expects the image at 70% of screen width, with its height from getHeightAtWidth for a
        // 560 x 361 image: at 480 pixels that is 336 wide and round(361 * 336 / 560) =
        // round(216.6) = 217 high.
        int width = (int) (v.getResources().getDisplayMetrics().widthPixels * 0.7f);
        assertEquals(width, card.getLayoutParams().width);
        assertEquals(Math.round(361f * width / 560), card.getLayoutParams().height);
        Screens.dialog().dismiss();

        // Each row holds the field ID, its help button ID and the help text resource; 0 skips the
        // message check.
        int[][] fields = { { R.id.merchantIdText, R.id.infoButtonID, 0 }, { R.id.amountText, R.id.infoButtonAmount, R.string.help_amount_text },
                { R.id.mobileText, R.id.infoButtonPhone, R.string.help_mob_text }, { R.id.emailText, R.id.infoButtonEmail, R.string.help_email_text } };
        for (int[] f : fields) {
            if (f[2] != 0) {
                Screens.click(v, f[1]);
                assertEquals(v.getString(f[2]), Screens.dialogMessage());
                Screens.dialog().dismiss();
            }
            // Typing text turns the button into a clear button, so the next click must empty the
            // field and open no dialog.
            Screens.type(v, f[0], "12");
            Screens.click(v, f[1]);
            assertEquals("", Screens.text(v, f[0]));
            assertNull(Screens.dialog());
        }
    }

    @Test
    public void leavingThePinScreenWithoutAPinClosesTheSavedCardsList() throws Exception {
        // With a PIN stored, the list screen is expected to start the PIN screen by itself, so the
        // test waits for that start.
        CardAction.getInstance().resetSecurePrefs();
        CardAction.getInstance().setPin(RuntimeEnvironment.getApplication(), "1234");
        ActivityController<ListCardsActivity> list = Robolectric.buildActivity(ListCardsActivity.class).setup();
        Screens.waitFor(() -> shadowOf(list.get()).peekNextStartedActivity() != null);
        Activity pin = Screens.next(list.get());
        // The list is paused and stopped as it would be behind the PIN screen, then given the
        // cancelled result and resumed.
        list.pause().stop();
        pin.onBackPressed();
        Screens.returnResult(list.get(), pin);
        list.restart().resume();
        // The sleep and idle let any posted main-thread work run before the finish is checked.
        Thread.sleep(500);
        Screens.idle();
        assertTrue(list.get().isFinishing());
        // No new start may follow, so the cancelled PIN led to a finish and not to a second PIN
        // request.
        assertNull(shadowOf(list.get()).getNextStartedActivity());
    }

    @Test
    public void aScreenCarriesTheSessionOnAndDoneClearsTheReceipt() throws Exception {
        // A value already present in the incoming intent must reach the next screen along with the
        // typed ones.
        Activity v = Screens.open(PaymentValidationActivity.class, new Intent().putExtra("TalroNo-yourPaymentReference", "ride-42"));
        Screens.type(v, R.id.merchantIdText, "1002003004");
        Screens.type(v, R.id.amountText, "12.50");
        Screens.type(v, R.id.mobileText, "07700900123");
        Screens.click(v, R.id.payButton);
        Activity add = Screens.next(v);
        assertTrue(add instanceof AddCardActivity);
        BaseFragment f = fragment(add);
        assertEquals("1002003004", f.getSessionVar("judoId"));
        assertEquals("12.50", f.getSessionVar("amount"));
        assertEquals("ride-42", f.getSessionVar("yourPaymentReference"));

        // The confirmation intent copies the add-card screen's extras and adds receipt values, so
        // the session keys it carries are known.
        Intent receipt = new Intent().putExtras(add.getIntent());
        for (String k : new String[] { "receiptId", "RawReceipt", "MerchantName" }) receipt.putExtra("TalroNo-" + k, "7");
        Activity done = Screens.open(PaymentConfirmationActivity.class, receipt);
        Screens.click(done, R.id.doneButton);
        assertTrue(done.isFinishing());
        Activity home = Screens.next(done);
        assertTrue(home instanceof BookingActivity);
        // After done, the home intent must hold no receipt variable, the amount included, but must
        // keep the merchant ID.
        for (String k : new String[] { "receiptId", "amount", "RawReceipt", "MerchantName" }) assertFalse(k, home.getIntent().hasExtra("TalroNo-" + k));
        assertEquals("1002003004", home.getIntent().getStringExtra("TalroNo-judoId"));
    }

    @Test
    public void sessionVarsAreTextUnderThePrefixAndParseOrGiveNull() {
        // The amount arrives as "4.5", so it parses as a float but not as an int.
        BaseFragment f = fragment(Screens.open(PaymentConfirmationActivity.class, new Intent().putExtra("TalroNo-amount", "4.5")));
        assertEquals(4.5f, f.getSessionFloat("amount"), 0);
        assertNull(f.getSessionInt("amount"));
        assertNull(f.getSessionFloat("judoId"));
        // A span-capable value is stored as a plain String, so the bundle holds "077" and the int
        // parse gives 77.
        f.setSessionVar("mobileNumber", new SpannableStringBuilder("077"));
        assertEquals("077", f.getSessionBundle().get("TalroNo-mobileNumber"));
        assertEquals(Integer.valueOf(77), f.getSessionInt("mobileNumber"));
        f.setSessionVar("amount", 2.5f);
        assertEquals(2.5f, f.getSessionFloat("amount"), 0);
        // Setting null removes the key instead of storing null.
        f.setSessionVar("amount", null);
        assertFalse(f.getSessionBundle().containsKey("TalroNo-amount"));
    }

    @Test
    public void aRetrievedPinIsKeptAndGivenAtOnceTheNextTime() throws Exception {
        // The PIN is cached in the fragment after the first round, so the second sign-in click
        // must go straight to confirmation without the PIN screen.
        CardAction.getInstance().resetSecurePrefs();
        CardAction.getInstance().setPin(RuntimeEnvironment.getApplication(), "1234");
        Activity rc = Screens.open(ReceiptConfirmActivity.class);
        Screens.click(rc, R.id.signInButton);
        Activity pin = Screens.next(rc);
        assertTrue(pin instanceof EnterPinActivity);
        // Typing the right PIN is expected to finish the PIN screen by itself.
        Screens.type(pin, R.id.pinText, "1234");
        Screens.waitFor(pin::isFinishing);
        Screens.returnResult(rc, pin);
        assertTrue(Screens.next(rc) instanceof PaymentConfirmationActivity);
        Screens.click(rc, R.id.signInButton);
        assertTrue(Screens.next(rc) instanceof PaymentConfirmationActivity);
    }

    /**
     * Each screen here hosts its BaseFragment in the content view, where BaseActivity adds it.
     */
    private static BaseFragment fragment(Activity a) {
        return (BaseFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }
}
