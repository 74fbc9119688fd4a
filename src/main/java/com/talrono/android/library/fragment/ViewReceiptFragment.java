/*
 * Shows one receipt's amount, ID, masked card, merchant and date. The receipt comes from
 * ConsumerAction when the session holds an integer receiptId. Otherwise it comes from a RawReceipt
 * JSON payment response stored in the session. Any failure during lookup or display is logged,
 * reported in a toast and closes the activity; the inflated view is returned either way.
 */
package com.talrono.android.library.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talrono.android.api.action.ConsumerAction;
import com.talrono.android.api.data.BaseData;
import com.talrono.android.api.data.PaymentResponse;
import com.talrono.android.api.data.Receipt;
import com.talrono.android.library.R;

public abstract class ViewReceiptFragment extends BaseFragment {

    protected int getLayoutID() {
        return R.layout.view_receipt;
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        View v = LayoutInflater.from(this.getActivity()).inflate(this.getLayoutID(), container, false);

        // May be null, which selects the raw JSON path below; the error toast then reads ID: null.
        Integer receiptID = getSessionInt("receiptId");
        try {

            Receipt r;


            if(receiptID != null) {
                ConsumerAction ca = ConsumerAction.getInstance();
                r = ca.getReceipt(receiptID);
            } else {
                // Fallback source: the session's RawReceipt JSON is parsed into a PaymentResponse
                // that holds the receipt.
                String json = getSessionVar("RawReceipt");
                PaymentResponse pr = PaymentResponse.create(json);
                r = pr.getReceipt();
            }

            // Sends a missing receipt down the same catch path as a lookup error, so the user sees
            // the toast rather than a failure in the field filling below.
            if (r == null) {
                throw new Exception("Receipt is null");
            }

            TextView amt = (TextView)v.findViewById(R.id.amt);
            TextView receiptIdText = (TextView)v.findViewById(R.id.receiptIdText);
            TextView lastFour = (TextView)v.findViewById(R.id.lastFour);
            TextView merchantName = (TextView)v.findViewById(R.id.merchantName);
            TextView date = (TextView)v.findViewById(R.id.date);

            Button doneBtn = (Button)v.findViewById(R.id.doneBtn);
            doneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    ViewReceiptFragment.this.getActivity().finish();
                }
            });

            // The amount is shown as a pounds price formatted by BaseData.
            amt.setText(BaseData.formatPricePounds(r.getAmount()));
            // Concatenating with an empty string turns the ID into text before setText.
            receiptIdText.setText(""+r.getReceiptId());
            // Only the card's last four digits are shown, e.g. 4242 displays as ***4242.
            lastFour.setText("***"+r.getCardDetails().getCardLastFour());
            merchantName.setText(r.getMerchantName());
            date.setText(r.getCreatedAt());

        } catch(Exception e) {
            // Logged under the fragment's logcat tag, after which the activity is closed rather
            // than left showing an unfilled receipt.
            Log.e(this.getLogcatTag(), e.getMessage(), e);
            Toast.makeText(this.getContext(), "Receipt could not be found with ID: " + receiptID, Toast.LENGTH_LONG).show();
            this.getActivity().finish();
        }

        return v;


    }

}
