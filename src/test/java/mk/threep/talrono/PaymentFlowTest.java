/*
 * Drives the payment screens end to end under Robolectric, using the Screens helper to type into
 * fields, click, press dialog buttons and open whatever activity the previous screen started. A
 * fresh local payment API is started before each test and stopped after it, so approvals, declines
 * and receipt ids come from that server. The tests follow the chain of screens from the booking
 * screen through validation, card entry and PIN entry to the completion and receipt screens. They
 * also cover a saved card, the saved-card list, fare details passed in the intent, and a declined
 * card. The private helpers fill card fields, pay and follow the next screen, get through PIN
 * entry or registration, save a card through the API library without any screen, and search a view
 * tree for a label.
 */
package mk.threep.talrono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talrono.android.api.action.Callback;
import com.talrono.android.api.action.CardAction;
import com.talrono.android.api.action.JudoPayments;
import com.talrono.android.api.action.PaymentAction;
import com.talrono.android.api.data.PaymentCardRequest;
import com.talrono.android.api.data.PaymentResponse;
import com.talrono.android.library.ui.CV2EntryView;
import com.talrono.android.library.ui.CardEntryView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import mk.threep.taxi.demo.R;
import mk.threep.taxitabs.activities.BookingActivity;

/**
 * Robolectric gives each test its own application, which is why Screens.open resets the card store
 * lookup before building a screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentFlowTest {

    @Before
    public void startApi() throws Exception {
        // startApi stops any server left running before starting a new one, so payments and saved
        // cards from one test never reach the next.
        Screens.startApi();
    }

    @After
    public void stopApi() {
        // Frees the server's port so the next test's startApi can bind it again.
        Screens.stopApi();
    }

    /**
     * With no PIN stored, the card button leads to the validation screen. Paying with no contact
     * details needs a confirmation first. The screen shown after payment offers sign-in, which
     * registers PIN 1234, and the receipt then shows the paid card.
     */
    @Test
    public void firstPaymentRegistersAPinAndShowsTheReceipt() throws Exception {
        Activity home = Screens.open(BookingActivity.class);
        Screens.click(home, R.id.btn_credit_card);
        Activity pay = Screens.next(home);
        // The screen started from the booking screen finishes at once, having started the
        // validation screen that is opened next.
        assertTrue(pay.isFinishing());
        Activity v = Screens.next(pay);
        assertTrue(v instanceof PaymentValidationActivity);
        Screens.type(v, R.id.merchantIdText, "100-200-300-4");
        Screens.type(v, R.id.amountText, "12.50");
        Screens.click(v, R.id.payButton);
        // The first press with no mobile or email only warns that no receipt will be sent.
        // Accepting the warning lets the second press go straight on without a dialog.
        assertTrue(Screens.awaitDialogMessage().contains("won't receive a receipt"));
        Screens.pressDialog(AlertDialog.BUTTON_POSITIVE);
        Screens.click(v, R.id.payButton);
        assertNull(Screens.dialog());
        Activity add = Screens.next(v);
        // payWithCard returns the screen that follows a successful payment, which shows the amount
        // and merchant name asserted next.
        Activity rc = payWithCard(add, "4111111111111111");
        assertEquals("£12.50", Screens.text(rc, R.id.amt));
        assertEquals("Taxi Tabs Ltd", Screens.text(rc, R.id.merchantName));
        Screens.click(rc, R.id.signInButton);
        // The sign-in button starts the PIN screen. With no PIN stored yet, enterPin goes through
        // registration with 1234.
        enterPin(rc);
        Activity done = Screens.next(rc);
        assertEquals("Your payment to Taxi Tabs Ltd of £12.50 is complete.", Screens.text(done, R.id.message));
        Screens.click(done, R.id.receiptButton);
        Activity receipt = Screens.next(done);
        assertEquals("£12.50", Screens.text(receipt, R.id.amt));
        // The receipt id travels as the "TalroNo-receiptId" extra of the post-payment screen, and
        // the receipt screen must show that same value.
        assertEquals(rc.getIntent().getStringExtra("TalroNo-receiptId"), Screens.text(receipt, R.id.receiptIdText));
        // Only the last four digits are shown, behind "***".
        assertEquals("***1111", Screens.text(receipt, R.id.lastFour));
        assertEquals("Taxi Tabs Ltd", Screens.text(receipt, R.id.merchantName));
        assertFalse(Screens.text(receipt, R.id.date).isEmpty());
        Screens.click(receipt, R.id.doneBtn);
        assertTrue(receipt.isFinishing());
        Screens.click(done, R.id.doneButton);
        // The done button on the completion screen leads back to the booking screen.
        assertTrue(Screens.next(done) instanceof BookingActivity);
    }

    /**
     * saveCardUnderPin stores a card under PIN 1234 before any screen opens. The card button
     * therefore asks for that PIN straight away, with no registration, and the payment screen
     * shows the saved card masked as "***4444".
     */
    @Test
    public void payingAgainUsesTheSavedCardAndItsCv2() throws Exception {
        saveCardUnderPin("5555555555554444");
        Activity home = Screens.open(BookingActivity.class);
        Screens.click(home, R.id.btn_credit_card);
        Activity pay = Screens.next(home);
        enterPin(pay);
        assertTrue(containsText(pay.findViewById(R.id.cv2Text), "***4444"));
        Screens.type(pay, R.id.merchantIdText, "100-200-300-4");
        Screens.type(pay, R.id.amountText, "7.50");
        Screens.click(pay, R.id.payButton);
        // Paying with a saved card but no CV2 shows this message and leaves the payment screen
        // open.
        assertEquals("Please enter your card's cv2 security number", Screens.dialogMessage());
        assertFalse(pay.isFinishing());
        // After the dialog is closed, the CV2 is typed into the edit text inside CV2EntryView,
        // since that compound view has no single text id.
        Screens.pressDialog(AlertDialog.BUTTON_POSITIVE);
        ((CV2EntryView) pay.findViewById(R.id.cv2Text)).getCv2EditText().setText("123");
        Screens.click(pay, R.id.payButton);
        // The payment is answered through the main looper, so the test waits for the screen to
        // finish before reading the screen it started.
        Screens.waitFor(pay::isFinishing);
        Activity done = Screens.next(pay);
        assertEquals("Your payment to Taxi Tabs Ltd of £7.50 is complete.", Screens.text(done, R.id.message));
    }

    /**
     * An empty saved-card list still has one row, the footer, which opens the pre-auth add-card
     * screen. After the card is added and the list screen is restarted, the list holds the card
     * plus the footer, giving a count of 2.
     */
    @Test
    public void aCardAddedFromTheSavedCardsListIsListed() throws Exception {
        CardAction.getInstance().resetSecurePrefs();
        ActivityController<ListCardsActivity> c = Robolectric.buildActivity(ListCardsActivity.class).setup();
        ListCardsActivity list = c.get();
        // The list screen asks for a PIN only after its own work on the main looper, so the test
        // waits until an activity has been started.
        Screens.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        enterPin(list);
        ListView cards = list.findViewById(R.id.cardList);
        Screens.waitFor(() -> cards.getAdapter() != null);
        cards.getAdapter().getView(0, null, cards).performClick(); // the footer: no cards yet
        Activity add = Screens.next(list);
        assertTrue(add instanceof AddCardUsingPreAuthActivity);
        // The list screen is paused and stopped while the add-card screen is in front. Restarting
        // and resuming it at 125 is what makes it reload its cards.
        c.pause().stop();
        // The add-card screen asks for the PIN as well; enterPin copes whether or not a PIN was
        // registered earlier.
        enterPin(add);
        card(add, "5555555555554444");
        Screens.click(add, R.id.payButton);
        Screens.waitFor(add::isFinishing);
        c.restart().resume();
        Screens.waitFor(() -> cards.getAdapter().getCount() == 2);
        assertTrue(containsText(cards.getAdapter().getView(0, null, cards), "***4444"));
    }

    /**
     * Opening the validation screen with judoId and amount extras fills the amount as "£12.50". A
     * typed mobile number is passed on in the "TalroNo-mobileNumber" extra, but once cleared the
     * extra is left out of the next screen's intent.
     */
    @Test
    public void aFareGivenInTheSessionIsPaidAndAClearedMobileNumberIsNotPassedOn() throws Exception {
        Activity v = Screens.open(PaymentValidationActivity.class, new Intent().putExtra("TalroNo-judoId", "100-200-300-4").putExtra("TalroNo-amount", "12.50"));
        assertEquals("£12.50", Screens.text(v, R.id.amountText));
        Screens.type(v, R.id.mobileText, "07700900123");
        Screens.click(v, R.id.payButton);
        // getNextStartedActivity consumes this first intent, so Screens.next at 142 opens the
        // screen started by the later press.
        assertEquals("07700900123", shadowOf(v).getNextStartedActivity().getStringExtra("TalroNo-mobileNumber"));
        Screens.type(v, R.id.mobileText, "");
        Screens.click(v, R.id.payButton);
        assertTrue(Screens.awaitDialogMessage().contains("won't receive a receipt"));
        Screens.pressDialog(AlertDialog.BUTTON_POSITIVE);
        Screens.click(v, R.id.payButton);
        Activity add = Screens.next(v);
        assertNull(add.getIntent().getStringExtra("TalroNo-mobileNumber"));
        View message = add.findViewById(R.id.message);
        // The add-card screen's message becomes visible only after some main-looper work, so the
        // test waits before reading its text.
        Screens.waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("You are about to pay £12.50 to Taxi Tabs Ltd. It will appear on your statement as TAXITABS LONDON.", Screens.text(add, R.id.message));
        assertEquals("£12.50", Screens.text(payWithCard(add, "4111111111111111"), R.id.amt));
    }

    /**
     * A card number ending in 2 is declined by the local API. The error stays in a dialog, with
     * the screen open and nothing started, and pressing back cancels with a toast.
     */
    @Test
    public void aDeclinedCardIsShownAndBackCancels() throws Exception {
        Activity add = Screens.open(AddCardActivity.class, new Intent().putExtra("TalroNo-judoId", "1002003004").putExtra("TalroNo-amount", "5"));
        card(add, "4111111111111112");
        Screens.click(add, R.id.payButton);
        assertEquals("Card declined: invalid card number", Screens.awaitDialogMessage());
        assertFalse(add.isFinishing());
        assertNull(shadowOf(add).peekNextStartedActivity());
        add.onBackPressed();
        assertEquals("Payment cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
    }

    /**
     * Fills number, expiry 12/30 and CV2 123 into the card entry view without pressing pay.
     */
    private static void card(Activity a, String number) {
        CardEntryView v = a.findViewById(R.id.cardEntryView);
        v.getCardNumberEditText().setText(number);
        v.getExpiryDateEditText().setText("12/30");
        v.getCv2EditText().setText("123");
    }

    /**
     * Fills the card and pays, then waits for the add-card screen to finish once the API has
     * answered, and opens the screen it started.
     */
    private static Activity payWithCard(Activity add, String number) throws Exception {
        card(add, number);
        Screens.click(add, R.id.payButton);
        Screens.waitFor(add::isFinishing);
        return Screens.next(add);
    }

    /** Goes through the PIN screen that the asker opened (registering 1234 when there is none) and hands its PIN back. */
    private static void enterPin(Activity asker) throws Exception {
        Activity pin = Screens.next(asker);
        assertTrue(pin instanceof EnterPinActivity);
        // If the PIN screen has already started another screen, no PIN was stored, and that screen
        // is registration.
        if (shadowOf(pin).peekNextStartedActivity() != null) {
            Activity reg = Screens.next(pin);
            // The confirm field is filled before the PIN field, because typing the PIN field is
            // what triggers the comparison, as the mismatch test in PinAndCardsTest shows.
            Screens.type(reg, R.id.pinConfirmText, "1234");
            Screens.type(reg, R.id.pinText, "1234");
            Screens.waitFor(reg::isFinishing);
            // Registration's result goes back to the PIN screen, which then finishes; its own
            // result reaches the asker at 191.
            Screens.returnResult(pin, reg);
        } else {
            // With a PIN stored, typing the four digits alone submits them.
            Screens.type(pin, R.id.pinText, "1234");
            Screens.waitFor(pin::isFinishing);
        }
        Screens.returnResult(asker, pin);
    }

    /**
     * Initialises the API library, pre-authorises an amount of 1 against the local server and
     * saves the card details it returns under PIN 1234. No screen is involved, so later tests see
     * a stored PIN and card.
     */
    private static void saveCardUnderPin(String number) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JudoPayments.init(app, "taxi-app-token", "taxi-app-secret", "100-200-300-4", 0);
        PaymentCardRequest r = new PaymentCardRequest(app);
        r.setJudoId("1002003004");
        r.setAmount("1");
        r.setCardNumber(number);
        r.setExpiryDate("12/30");
        r.setCv2("123");
        // A one-element array lets the anonymous callback hand back its result, since captured
        // locals must be effectively final.
        PaymentResponse[] got = new PaymentResponse[1];
        PaymentAction.getInstance().preAuth(app, r, new Callback<PaymentResponse>(app) {
            @Override
            protected void onSuccess(PaymentResponse p) {
                got[0] = p;
            }
        });
        // The callback arrives through the main looper, which waitFor keeps idling until the
        // response is stored.
        Screens.waitFor(() -> got[0] != null);
        // The store lookup is reset for this test's application before the PIN and card are
        // written.
        CardAction.getInstance().resetSecurePrefs();
        CardAction.getInstance().setPin(app, "1234");
        CardAction.getInstance().saveCard(app, got[0].getCardDetails(), "1234");
    }

    /**
     * Searches the view tree depth first for a TextView whose whole text equals the given text.
     * "***4444" matches a label reading exactly "***4444" but not one reading "Card ***4444".
     */
    private static boolean containsText(View v, String text) {
        if (v instanceof TextView) return text.equals(((TextView) v).getText().toString());
        if (!(v instanceof ViewGroup)) return false;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) if (containsText(g.getChildAt(i), text)) return true;
        return false;
    }
}
