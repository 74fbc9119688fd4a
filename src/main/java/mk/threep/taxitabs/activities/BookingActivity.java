/*
 * Shows the home layout and ties each of its three buttons to the screen it opens: card payment,
 * the receipts list or settings. Each click starts the activity with a new intent that carries no
 * extras, so no session values are passed on from here.
 */
package mk.threep.taxitabs.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import mk.threep.talrono.ListReceiptsActivity;
import mk.threep.talrono.PaymentActivity;
import mk.threep.talrono.SettingsActivity;
import mk.threep.taxi.demo.R;

/**
 * The app's home: pay by card, see the receipts, or change the payment settings.
 */
public class BookingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);
        opens(R.id.btn_credit_card, PaymentActivity.class);
        opens(R.id.receiptButton, ListReceiptsActivity.class);
        opens(R.id.btn_account, SettingsActivity.class);
    }

    /**
     * Finds the button by ID; if the layout lacks it, setting the listener throws during creation.
     */
    private void opens(int buttonId, final Class<? extends Activity> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BookingActivity.this, screen));
            }
        });
    }
}
