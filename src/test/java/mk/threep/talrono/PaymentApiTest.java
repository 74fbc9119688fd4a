/*
 * Robolectric tests that run the payment screens and library calls, each test between
 * Screens.startApi and Screens.stopApi. Answer records a callback's result or error and lets a
 * test block until onFinish, and receipts opens the receipts screen and waits until its list has
 * an adapter. The tests cover a real payment showing up in the receipts list and detail, an error
 * dialog when the API is stopped, the merchant message on the payment screen, and a test
 * transaction's two outcomes.
 */
package mk.threep.talrono;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talrono.android.api.action.Callback;
import com.talrono.android.api.action.ConsumerAction;
import com.talrono.android.api.action.PaymentAction;
import com.talrono.android.api.data.ListReceiptsResponse;
import com.talrono.android.api.data.PaymentCardRequest;
import com.talrono.android.api.data.PaymentResponse;
import com.talrono.android.api.data.Receipt;
import com.talrono.android.api.util.DeviceUuidFactory;
import com.talrono.android.library.utils.TestTransaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import mk.threep.taxi.demo.R;
import mk.threep.taxitabs.activities.BookingActivity;

@RunWith(RobolectricTestRunner.class)
public class PaymentApiTest {

    /** Records how an API call answered. */
    static class Answer<T> extends Callback<T> {
        /**
         * Only one of result and error is expected to be set; the test reads done alone for
         * completion.
         */
        T result;
        Exception error;
        boolean done;

        Answer(Context ctx) {
            super(ctx);
        }

        @Override
        protected void onSuccess(T r) {
            result = r;
        }

        @Override
        protected void onError(Exception e) {
            error = e;
        }

        /**
         * await waits on this flag, not on result or error.
         */
        @Override
        public void onFinish() {
            done = true;
        }

        Answer<T> await() throws Exception {
            Screens.waitFor(() -> done);
            return this;
        }
    }

    @Before
    public void start() throws Exception {
        Screens.startApi();
    }

    @After
    public void stop() {
        Screens.stopApi();
    }

    /** Opens the receipts screen and waits until its list has loaded. */
    private static ListReceiptsActivity receipts() throws Exception {
        ListReceiptsActivity screen = Screens.open(ListReceiptsActivity.class);
        ListView list = screen.findViewById(R.id.receiptList);
        // Waiting for an adapter gives the screen's background load time to finish before the test
        // reads the list.
        Screens.waitFor(() -> list.getAdapter() != null);
        return screen;
    }

    @Test
    public void theReceiptsScreenListsThisDevicesReceiptsAndOpensOne() throws Exception {
        Activity screen = receipts();
        // Before any payment the list is empty, so the empty item shows.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyListItem).getVisibility());

        PaymentCardRequest pay = new PaymentCardRequest(screen);
        // The consumer reference is this device's UUID, which is how the payment is expected to
        // show up in this device's list.
        pay.setConsumerReference(new DeviceUuidFactory(screen).getDeviceUuid());
        pay.setJudoId("100-200-300-4");
        pay.setAmount("12.50");
        pay.setCardNumber("5555555555554444");
        pay.setExpiryDate("12/30");
        pay.setCv2("123");
        Answer<PaymentResponse> paid = new Answer<>(screen);
        PaymentAction.getInstance().payment(screen, pay, paid);
        paid.await();
        // The receipt ID is kept so the detail screen can be matched against it.
        String id = paid.result.getReceiptId();

        // Opening the screen again reloads the list with the new payment.
        screen = receipts();
        ListView list = screen.findViewById(R.id.receiptList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.emptyListItem).getVisibility());
        View cell = list.getAdapter().getView(0, null, list);
        assertEquals("£12.50", text(cell, R.id.amount));
        assertEquals("Taxi Tabs Ltd", text(cell, R.id.merchantName));
        assertEquals(paid.result.getCreatedAt(), text(cell, R.id.date));
        // Only the last four card digits appear, after three asterisks.
        assertEquals("***4444", text(cell, R.id.lastFour));

        cell.performClick();
        Activity receipt = Screens.next(screen);
        assertEquals(ViewReceiptActivity.class, receipt.getClass());
        assertEquals(id, Screens.text(receipt, R.id.receiptIdText));
        assertEquals("£12.50", Screens.text(receipt, R.id.amt));
        assertEquals("***4444", Screens.text(receipt, R.id.lastFour));
        assertEquals("Taxi Tabs Ltd", Screens.text(receipt, R.id.merchantName));
    }

    @Test
    public void withTheStandInDownTheReceiptsScreenShowsTheError() throws Exception {
        // Stopping the API within the test makes the screen's load fail, which must end in a
        // dialog with a message.
        Screens.stopApi();
        Screens.open(ListReceiptsActivity.class);
        assertNotNull(Screens.awaitDialogMessage());
    }

    @Test
    public void aKnownJudoIdShowsThePaymentMessageNamingTheMerchantAndAnUnknownOneNone() throws Exception {
        PaymentValidationActivity screen = Screens.open(PaymentValidationActivity.class);
        Screens.type(screen, R.id.amountText, "12.50");
        Screens.type(screen, R.id.merchantIdText, "100-200-300-9");
        // Polls for about a second, 50 rounds of 20 ms, running posted work, since an unknown ID
        // must never show text and there is no event to wait for.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            Screens.idle();
        }
        assertEquals("", Screens.text(screen, R.id.message));

        // A known ID is expected to make the message visible, naming the merchant and the amount
        // typed earlier.
        Screens.type(screen, R.id.merchantIdText, "100-200-300-4");
        View message = screen.findViewById(R.id.message);
        Screens.waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("You are about to pay £12.50 to Taxi Tabs Ltd. It will appear on your statement as TAXITABS LONDON.", Screens.text(screen, R.id.message));
    }

    @Test
    public void aTestTransactionPreAuthsAndCollectsOrTellsWhichStepFailed() throws Exception {
        BookingActivity home = Screens.open(BookingActivity.class);
        // A good transaction is expected to finish with neither an error nor a result.
        Answer<Void> good = transaction(home, "4111111111111111");
        assertNull(good.error);
        assertNull(good.result);

        Answer<ListReceiptsResponse> listed = new Answer<>(home);
        // One transaction is expected to leave two receipts with different IDs, the first for
        // 12.5.
        ConsumerAction.getInstance().listReceipts(home, null, 50, 0, null, listed);
        List<Receipt> both = listed.await().result.getReceipts();
        assertEquals(2, both.size());
        assertNotEquals(both.get(0).getReceiptId(), both.get(1).getReceiptId());
        assertEquals(12.5f, both.get(0).getAmount(), 0);

        // A card number that differs in its last digit makes the pre-auth fail; the error names
        // that step and wraps a cause mentioning the decline.
        Exception declined = transaction(home, "4111111111111112").error;
        assertEquals("Error during Pre-Auth", declined.getMessage());
        assertTrue(declined.getCause().getMessage().contains("declined"));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static Answer<Void> transaction(Activity ctx, String card) throws Exception {
        Answer<Void> a = new Answer<>(ctx);
        // Merchant, credentials, amount text, expiry and cv2 are fixed, so only the card number
        // changes between calls.
        TestTransaction.testTransaction(ctx, "100-200-300-4", "taxi-app-token", "taxi-app-secret", "£12.50", card, "12/30", "123", 0, a);
        return a.await();
    }
}
