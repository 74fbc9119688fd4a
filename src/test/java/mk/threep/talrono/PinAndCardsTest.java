/*
 * Tests the PIN and saved-card store, first through CardAction calls and then through the PIN
 * entry, PIN registration, change-PIN, saved-card list and settings screens built on it. Before
 * each test the store lookup is reset and PIN 1234 is set, so each test starts with a known PIN.
 * The local payment API runs only in the test that starts it and is stopped after every test.
 * Wrong PINs are counted: the first two report 2 and 1 attempts left, and the third throws
 * PinDestroyedException and wipes the PIN and every saved card. The helpers build card details
 * locally, assert wrong-PIN counts, collect listCards results and drive the screens' dialogs.
 */
package mk.threep.talrono;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talrono.android.api.action.Callback;
import com.talrono.android.api.action.CardAction;
import com.talrono.android.api.action.JudoPayments;
import com.talrono.android.api.action.PaymentAction;
import com.talrono.android.api.data.CardDetails;
import com.talrono.android.api.data.PaymentCardRequest;
import com.talrono.android.api.data.PaymentResponse;
import com.talrono.android.api.exception.PinDestroyedException;
import com.talrono.android.api.exception.PinEmptyException;
import com.talrono.android.api.exception.PinWrongException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Properties;

import mk.threep.taxi.demo.R;
import mk.threep.taxitabs.activities.BookingActivity;

@RunWith(RobolectricTestRunner.class)
public class PinAndCardsTest {
    /**
     * CardAction is a shared singleton, so setUp resets its store lookup to bind it to this test's
     * application.
     */
    private final CardAction ca = CardAction.getInstance();
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        ca.resetSecurePrefs();
        ca.setPin(ctx, "1234");
    }

    @After
    public void tearDown() {
        // stopApi does nothing when no server was started, so the tests that never start it are
        // fine here too.
        Screens.stopApi();
    }

    // --- rules ---

    @Test
    public void wrongPinsAreCountedAndARightPinResetsTheCount() throws Exception {
        // A blank PIN is rejected as empty and is not counted, since the next wrong PIN is
        // reported as attempt 1 with 2 left.
        assertThrows(PinEmptyException.class, () -> ca.checkPin(ctx, " "));
        wrong(1, 2);
        // A right PIN resets the count, so the following wrong PINs again report 1 with 2 left,
        // then 2 with 1 left.
        ca.checkPin(ctx, "1234");
        wrong(1, 2);
        wrong(2, 1);
    }

    @Test
    public void theLastAllowedWrongPinWipesPinAndCards() throws Exception {
        ca.saveCard(ctx, card("1111"), "1234");
        wrong(1, 2);
        wrong(2, 1);
        // The third wrong PIN reports 3 attempts made. Afterwards the PIN, the saved card and the
        // default card are all gone, and getCard returns null rather than throwing.
        assertEquals(3, assertThrows(PinDestroyedException.class, () -> ca.checkPin(ctx, "0000")).getAttemptsMade());
        assertFalse(ca.hasPin(ctx));
        assertNull(ca.getCard(ctx, "1111", "1234"));
        assertNull(ca.getDefaultCardLast4(ctx));
    }

    @Test
    public void listCardsDecryptsOnlyWithTheRightPin() throws Exception {
        ca.saveCard(ctx, card("1111"), "1234");
        // list returns the callback's card list on success or its exception on error, hence the
        // casts.
        assertEquals("1111", ((List<CardDetails>) list("1234")).get(0).getCardLastFour());
        assertEquals("Wrong PIN", ((PinWrongException) list("4321")).getMessage());
    }

    /**
     * The first card saved becomes the default. Deleting a card that is not the default leaves it
     * in place, and deleting the only remaining card leaves no default.
     */
    @Test
    public void theFirstSavedCardIsTheDefaultAndDeletingItClearsTheDefault() throws Exception {
        ca.saveCard(ctx, card("1111"), "1234");
        ca.saveCard(ctx, card("4444"), "1234");
        assertEquals("1111", ca.getDefaultCard(ctx, "1234").getCardLastFour());
        ca.deleteCard(ctx, "4444", "1234");
        assertEquals("1111", ca.getDefaultCardLast4(ctx));
        ca.deleteCard(ctx, "1111", "1234");
        assertNull(ca.getDefaultCardLast4(ctx));
    }

    // --- screens ---

    @Test
    public void enterPinReturnsTheRightPinAndForgotPinOpensRegistration() throws Exception {
        EnterPinActivity p = Screens.open(EnterPinActivity.class);
        // The forgot-PIN control starts registration. Entering the stored PIN then finishes with
        // RESULT_OK and the PIN in the "PIN" extra.
        assertEquals(RegisterPinActivity.class.getName(), opened(p, R.id.forgotPin));
        Screens.type(p, R.id.pinText, "1234");
        Screens.waitFor(p::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals("1234", shadowOf(p).getResultIntent().getStringExtra("PIN"));
    }

    @Test
    public void enterPinWarnsOnWrongPinsAndTheLastOneWipesTheStore() throws Exception {
        EnterPinActivity p = Screens.open(EnterPinActivity.class);
        assertEquals("Wrong PIN. You have 2 attempts left.", enter(p, "0000"));
        Screens.pressDialog(BUTTON_POSITIVE);
        // Each wrong-PIN dialog, once accepted, clears the PIN field for the next try.
        assertEquals("", Screens.text(p, R.id.pinText));
        assertTrue(enter(p, "0000").startsWith("Wrong PIN. This is your last attempt"));
        Screens.pressDialog(BUTTON_POSITIVE);
        assertEquals("Wrong PIN entered 3 times. Your PIN and saved cards have been deleted.", enter(p, "0000"));
        // The store is wiped as soon as the third wrong PIN is entered, before its dialog is
        // dismissed. The screen stays open until the user accepts it, then finishes with
        // RESULT_FIRST_USER.
        assertFalse(ca.hasPin(ctx));
        assertFalse(p.isFinishing());
        Screens.pressDialog(BUTTON_POSITIVE);
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(p).getResultCode());
    }

    @Test
    public void withNoPinEnterPinRegistersOneWhichMustMatchAndPassesItBackOrClosesWhenItIsLeft() throws Exception {
        // With no PIN stored, the PIN screen starts registration at once. Backing out of
        // registration also ends the PIN screen, with RESULT_CANCELED.
        ca.removeAllEncryptedData(ctx);
        EnterPinActivity p = Screens.open(EnterPinActivity.class);
        Activity r = Screens.next(p);
        r.onBackPressed();
        Screens.returnResult(p, r);
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());

        p = Screens.open(EnterPinActivity.class);
        r = Screens.next(p);
        Screens.type(r, R.id.pinConfirmText, "4321");
        // Typing a PIN field that differs from the confirm field shows a mismatch dialog and
        // stores nothing.
        Screens.type(r, R.id.pinText, "4312");
        assertEquals("The PINs don't match!", Screens.awaitDialogMessage());
        assertFalse(ca.hasPin(ctx));
        Screens.pressDialog(BUTTON_POSITIVE);
        // Only the PIN field is retyped; the confirm field keeps "4321", so the two now match.
        Screens.type(r, R.id.pinText, "4321");
        Screens.waitFor(r::isFinishing);
        Screens.returnResult(p, r);
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        // The PIN screen hands the newly registered PIN back to its caller, and checkPin then
        // accepts it.
        assertEquals("4321", shadowOf(p).getResultIntent().getStringExtra("PIN"));
        ca.checkPin(ctx, "4321");
    }

    @Test
    public void registeringAPinSavesTheSessionReceiptsCardUnderIt() throws Exception {
        // Pays against the local API with the settings file's credentials, then registers a PIN
        // with that payment's receipt id. Registration must save the paid card as the default
        // under the new PIN, with the same card token.
        Screens.startApi();
        Properties s = JudoPayments.loadSettings(ctx);
        // serverId is read as text and parsed as an int.
        JudoPayments.init(ctx, s.getProperty("apiToken"), s.getProperty("apiSecret"), s.getProperty("judoId"), Integer.parseInt(s.getProperty("serverId")));
        PaymentCardRequest req = new PaymentCardRequest(ctx);
        req.setJudoId("100-200-300-4");
        req.setAmount("5.00");
        req.setCardNumber("4111111111111111");
        req.setExpiryDate("12/30");
        req.setCv2("123");
        PaymentResponse[] paid = {null};
        PaymentAction.getInstance().payment(ctx, req, new Callback<PaymentResponse>(ctx) {
            @Override
            protected void onSuccess(PaymentResponse result) {
                paid[0] = result;
            }
        });
        Screens.waitFor(() -> paid[0] != null);

        Activity r = Screens.open(RegisterPinActivity.class, new Intent().putExtra("TalroNo-receiptId", paid[0].getReceiptId()));
        Screens.type(r, R.id.pinConfirmText, "2468");
        Screens.type(r, R.id.pinText, "2468");
        Screens.waitFor(r::isFinishing);
        CardDetails saved = ca.getDefaultCard(ctx, "2468");
        assertEquals("1111", saved.getCardLastFour());
        assertEquals(paid[0].getCardDetails().getCardToken(), saved.getCardToken());
    }

    @Test
    public void changePinNeedsMatchingNewPinsAndTheRightOldOneThenMovesTheCards() throws Exception {
        ca.saveCard(ctx, card("1111"), "1234");
        ca.saveCard(ctx, card("4444"), "1234");
        ca.setDefaultCardLast4(ctx, "4444");
        ChangePinActivity c = Screens.open(ChangePinActivity.class);
        // The new PINs are compared first, then their length is checked, and only then the old
        // PIN, as these three dialogs show in turn.
        assertEquals("Sorry, these pins do not match!", change(c, "1234", "5678", "5679"));
        Screens.pressDialog(BUTTON_POSITIVE);
        assertEquals("Your PIN must be 4 digits", change(c, "1234", "56", "56"));
        Screens.pressDialog(BUTTON_POSITIVE);
        assertEquals("Wrong PIN", change(c, "9999", "5678", "5678"));
        Screens.pressDialog(BUTTON_POSITIVE);
        assertNotNull(ca.getCard(ctx, "1111", "1234"));
        // The wrong old PIN entered on this screen left the attempt count at zero, since the next
        // direct wrong check is attempt 1 with 2 left.
        wrong(1, 2);
        assertEquals("Your pin has been changed", change(c, "1234", "5678", "5678"));
        Screens.pressDialog(BUTTON_POSITIVE);
        assertTrue(c.isFinishing());
        // Changing the PIN moves the cards under the new PIN and keeps the chosen default. Reading
        // a card with the old PIN then throws GeneralSecurityException instead of returning null.
        assertNotNull(ca.getCard(ctx, "1111", "5678"));
        assertEquals("4444", ca.getDefaultCard(ctx, "5678").getCardLastFour());
        assertThrows(GeneralSecurityException.class, () -> ca.getCard(ctx, "1111", "1234"));
    }

    @Test
    public void savedCardsAsksForThePinListsTheCardsAndDeletesOrMakesDefault() throws Exception {
        ca.saveCard(ctx, card("1111"), "1234");
        ca.saveCard(ctx, card("4444"), "1234");
        ListCardsActivity l = Screens.open(ListCardsActivity.class);
        // The list screen starts PIN entry asynchronously, and shows its cards only after the PIN
        // result is handed back.
        Screens.waitFor(() -> shadowOf(l).peekNextStartedActivity() != null);
        Activity p = Screens.next(l);
        assertEquals(EnterPinActivity.class, p.getClass());
        Screens.type(p, R.id.pinText, "1234");
        Screens.waitFor(p::isFinishing);
        Screens.returnResult(l, p);
        ListView list = l.findViewById(R.id.cardList);
        Screens.waitFor(() -> list.getAdapter() != null);
        // The rows keep the order the cards were saved in; only the default marker moves when
        // another card is made the default.
        assertRow(list, 0, "***1111", true);
        assertRow(list, 1, "***4444", false);

        pick(list, 1, "4444", BUTTON_NEGATIVE);
        assertRow(list, 0, "***1111", false);
        assertRow(list, 1, "***4444", true);
        pick(list, 0, "1111", BUTTON_POSITIVE);
        // With one card left, the count is 2 because the list also has an add-card footer row.
        assertEquals(2, list.getAdapter().getCount());
        assertRow(list, 0, "***4444", true);

        // Row 1 is now that footer, which starts the pre-auth add-card screen.
        row(list, 1).performClick();
        assertEquals(AddCardUsingPreAuthActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsOpensPinAndCardsClearsAfterAskingAndSignsOut() throws Exception {
        ca.saveCard(ctx, card("1111"), "1234");
        SettingsActivity s = Screens.open(SettingsActivity.class);
        assertEquals(ChangePinActivity.class.getName(), opened(s, R.id.changePin));
        assertEquals(ListCardsActivity.class.getName(), opened(s, R.id.changeCards));
        Screens.click(s, R.id.clearCards);
        // Clearing asks for confirmation first; the PIN survives until the positive button is
        // pressed.
        assertEquals("This deletes your PIN and all saved cards.", Screens.dialogMessage());
        assertTrue(ca.hasPin(ctx));
        Screens.pressDialog(BUTTON_POSITIVE);
        assertFalse(ca.hasPin(ctx));
        assertNull(ca.getCard(ctx, "1111", "1234"));
        // Once cleared, the settings screen returns to the booking screen and finishes. Signing
        // out does the same.
        assertEquals(BookingActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertTrue(s.isFinishing());

        s = Screens.open(SettingsActivity.class);
        assertEquals(BookingActivity.class.getName(), opened(s, R.id.signOut));
        assertTrue(s.isFinishing());
    }

    // --- helpers ---

    private static CardDetails card(String last4) {
        // Builds card details from JSON with Gson, without the API, using token "t" plus the last
        // four digits, so card("1111") has token "t1111".
        return new Gson().fromJson("{\"cardLastFour\":\"" + last4 + "\",\"cardToken\":\"t" + last4 + "\",\"cardType\":\"VISA\"}", CardDetails.class);
    }

    private void wrong(int made, int left) {
        // Always tries "0000", which differs from every PIN these tests set.
        PinWrongException e = assertThrows(PinWrongException.class, () -> ca.checkPin(ctx, "0000"));
        assertEquals(made, e.getAttemptsMade());
        assertEquals(left, e.getAttemptsRemaining());
    }

    /** The cards listCards gives for the PIN, or its error. */
    private Object list(String pin) {
        // Holds whichever of the two callbacks fires.
        Object[] out = {null};
        ca.listCards(ctx, pin, new Callback<List<CardDetails>>(ctx) {
            @Override
            protected void onSuccess(List<CardDetails> cards) {
                out[0] = cards;
            }

            @Override
            protected void onError(Exception e) {
                out[0] = e;
            }
        });
        // One idle pass is relied on to deliver the callback. If it has not come by then, the
        // method returns null.
        Screens.idle();
        return out[0];
    }

    private static String opened(Activity screen, int control) {
        Screens.click(screen, control);
        // getNextStartedActivity consumes the intent, so successive calls on one screen each see
        // the screen started by their own click.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    private static String enter(Activity screen, String pin) throws Exception {
        // Typing four digits submits them, so the PIN screen's dialog follows without any button
        // press.
        Screens.type(screen, R.id.pinText, pin);
        return Screens.awaitDialogMessage();
    }

    private static String change(Activity screen, String old, String pin, String again) throws Exception {
        // Fills the old, new and confirm PIN fields before pressing the button, then returns the
        // resulting dialog's text.
        Screens.type(screen, R.id.tmpPinText, old);
        Screens.type(screen, R.id.newPinText, pin);
        Screens.type(screen, R.id.cnfPinText, again);
        Screens.click(screen, R.id.regButton);
        return Screens.awaitDialogMessage();
    }

    private static View row(ListView list, int i) {
        // Builds a fresh row view from the adapter with no view to reuse, so it reflects the
        // adapter's current data.
        return list.getAdapter().getView(i, null, list);
    }

    private static void assertRow(ListView list, int i, String text, boolean isDefault) {
        View row = row(list, i);
        assertEquals(text, ((TextView) row.findViewById(R.id.lastFour)).getText().toString());
        // A row counts as the default when its default marker is visible.
        assertEquals(isDefault, row.findViewById(R.id.imageDefault).getVisibility() == View.VISIBLE);
    }

    /** Taps a card and picks delete (positive) or make default (negative); waits for the reloaded list. */
    private static void pick(ListView list, int i, String last4, int which) throws Exception {
        row(list, i).performClick();
        // The dialog names the tapped card, for example "Saved cards ***(4444)".
        assertEquals("Saved cards ***(" + last4 + ")", Screens.awaitDialogMessage());
        // The screen reloads by installing a new adapter, so a different adapter instance means
        // the reload has finished.
        Object before = list.getAdapter();
        Screens.pressDialog(which);
        Screens.waitFor(() -> list.getAdapter() != before);
    }
}
