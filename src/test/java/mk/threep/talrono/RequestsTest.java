/*
 * Checks the request and response data classes directly, with no screen or server involved. For
 * each bad field it asserts the exact exception class and field name raised. It separates the
 * checks the validation screen runs before a card exists from the full checks run once card
 * details are added. Token requests are checked for inherited field checks, their 30-character
 * limit and their JSON, and a response is checked for how it parses JSON and keeps the text.
 */
package mk.threep.talrono;

import static org.junit.Assert.*;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.talrono.android.api.data.BaseRequest;
import com.talrono.android.api.data.CardDetails;
import com.talrono.android.api.data.PaymentCardRequest;
import com.talrono.android.api.data.PaymentRequest;
import com.talrono.android.api.data.PaymentResponse;
import com.talrono.android.api.data.PaymentTokenRequest;
import com.talrono.android.api.exception.InvalidDataException;
import com.talrono.android.api.exception.MissingDataException;
import com.talrono.android.api.exception.TooLongException;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Fills a request as the validation screen does, from its fields' Editables. */
    private static <T extends PaymentRequest> T fill(T r, String judoId, String amount, String mobile, String email) {
        // The values go in as SpannableStringBuilder, the Editable type the screen's fields
        // supply, so the setters are exercised with that type rather than plain String.
        r.setJudoId(new SpannableStringBuilder(judoId));
        r.setAmount(new SpannableStringBuilder(amount));
        r.setMobileNumber(new SpannableStringBuilder(mobile));
        r.setEmailAddress(new SpannableStringBuilder(email));
        return r;
    }

    private static void fails(Class<? extends Exception> type, String field, ThrowingRunnable check) {
        // Any exception is caught and its exact class compared, so a subclass of the expected type
        // would fail. The class check comes first, so the cast below runs only on one of the two
        // expected types.
        Exception e = assertThrows(Exception.class, check);
        assertEquals(type, e.getClass());
        assertEquals(field, e instanceof MissingDataException ? ((MissingDataException) e).getFieldName() : ((InvalidDataException) e).getFieldName());
    }

    @Test
    public void eachBadFieldOfACardRequestRaisesItsOwnException() throws Exception {
        PaymentCardRequest blankId = fill(new PaymentCardRequest(ctx), " ", "12.50", "", "");
        // A judoId of only a space counts as missing, not invalid.
        fails(MissingDataException.class, "judoId", blankId::checkValidationValidity);
        // Both a non-numeric amount and a negative one are invalid.
        for (String amount : new String[] {"abc", "-3"}) {
            PaymentCardRequest r = fill(new PaymentCardRequest(ctx), "100-200-300-4", amount, "", "");
            fails(InvalidDataException.class, "amount", r::checkValidationValidity);
        }
        PaymentCardRequest email = fill(new PaymentCardRequest(ctx), "100-200-300-4", "12.50", "07700 900123", "jo@example");
        // The mobile number with a space passes, so this request fails only on the email, which
        // has no dot after the at sign.
        fails(InvalidDataException.class, "emailAddress", email::checkValidationValidity);
        PaymentCardRequest mobile = fill(new PaymentCardRequest(ctx), "100-200-300-4", "12.50", "call me", "jo@example.com");
        fails(InvalidDataException.class, "mobileNumber", mobile::checkValidationValidity);

        // the validation screen has no card yet: the amount as shown ("£12.50") and good contacts pass
        PaymentCardRequest r = fill(new PaymentCardRequest(ctx), "100-200-300-4", "£12.50", "+44 7700 900123", "jo@example.com");
        // "£12.50" passes because the currency sign is stripped before parsing, as makeFloat
        // returning 12.5 shows.
        r.checkValidationValidity();
        assertEquals(12.5f, BaseRequest.makeFloat("£12.50"), 0);
        // the add-card screen then needs cv2, card number and expiry
        fails(MissingDataException.class, "cv2", r::checkValidity);
        r.setCv2(new SpannableStringBuilder("123"));
        fails(MissingDataException.class, "cardNumber", r::checkValidity);
        // Spaces between the card number's digit groups are accepted.
        r.setCardNumber("4111 1111 1111 1111");
        fails(MissingDataException.class, "expiryDate", r::checkValidity);
        r.setExpiryDate("13/30");
        // Month 13 makes the expiry invalid rather than missing.
        fails(InvalidDataException.class, "expiryDate", r::checkValidity);
        r.setExpiryDate("12/30");
        r.checkValidity();
    }

    @Test
    public void aTokenOver30CharactersIsRefusedAndABlankTokenFailsAfterTheInheritedChecks() throws Exception {
        // The token request runs the inherited checks first: judoId, then CV2, and only then its
        // own card token check.
        PaymentTokenRequest r = fill(new PaymentTokenRequest(ctx), "", "12.50", "", "");
        r.setCv2("123");
        fails(MissingDataException.class, "judoId", r::checkValidity);
        r.setJudoId("100-200-300-4");
        r.setCv2("");
        fails(MissingDataException.class, "cv2", r::checkValidity);
        r.setCv2("123");
        fails(MissingDataException.class, PaymentTokenRequest.CARD_TOKEN, r::checkValidity);

        String thirty = "abcdefghij0123456789abcdefghij";
        r.setCardToken(thirty);
        // The length limit is enforced when the token is set: 30 characters are accepted, and the
        // 31st makes the setter throw TooLongException.
        assertThrows(TooLongException.class, () -> r.setCardToken(thirty + "k"));
        r.checkValidity();
        // The stored token appears quoted in the request's JSON.
        assertTrue(r.toJson().contains("\"" + thirty + "\""));
    }

    @Test
    public void aPaymentResponseIsParsedAndKeepsTheExactText() {
        String raw = "{ \"receiptId\" : \"100001\", \"merchantName\":\"Taxi Tabs Ltd\", \"amount\":12.5, \"netAmount\":12.5,"
                + " \"createdAt\":\"2030-01-02 03:04:05\", \"extra\":1,"
                + " \"cardDetails\":{\"cardLastFour\":\"1111\",\"cardToken\":\"t0k\",\"cardType\":\"VISA\"} }\n";
        PaymentResponse p = PaymentResponse.create(raw);
        // create keeps the exact String instance passed in, trailing newline included.
        assertSame(raw, p.getRawReceipt());
        assertEquals("100001", p.getReceiptId());
        // The unknown "extra" field is ignored, and the amount is read as a float.
        assertEquals(12.5f, p.getNetAmount(), 0);
        assertEquals("1111", p.getCardDetails().getCardLastFour());
        // The nested cardDetails object is mapped, with "VISA" turned into the card type enum.
        assertEquals(CardDetails.CardType.VISA, p.getCardDetails().getCardType());
    }
}
