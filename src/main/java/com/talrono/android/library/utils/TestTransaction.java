/*
 * Runs a full card payment against the payment service without showing anything on screen. It
 * initialises JudoPayments with the given credentials, builds a card pre-authorisation request and
 * sends it. When the pre-auth succeeds, it immediately collects the same amount against the
 * receipt ID that came back. Results arrive asynchronously through two nested anonymous callbacks,
 * which share the amount, the payment reference and the PaymentAction instance captured from the
 * enclosing method. Every failure path ends in callback.error with the cause wrapped, and the only
 * success path ends in callback.succeed(null) after both calls have succeeded.
 */
package com.talrono.android.library.utils;

import android.app.Activity;
import android.util.Log;

import com.talrono.android.api.action.Callback;
import com.talrono.android.api.action.JudoPayments;
import com.talrono.android.api.action.PaymentAction;
import com.talrono.android.api.data.BaseData;
import com.talrono.android.api.data.BaseRequest;
import com.talrono.android.api.data.CollectionRequest;
import com.talrono.android.api.data.PaymentCardRequest;
import com.talrono.android.api.data.PaymentResponse;
import com.talrono.android.api.util.DeviceUuidFactory;

/**
 * Function takes your details from your package and just does a transaction - displays nothing so you need to make sure you close the callbacks!
 */
public class TestTransaction {
    public static final String TAG = "TestTransaction";
    public static void testTransaction(final Activity ctx,final String yourJudoID,String yourApiToken,String yourApiSecret,final String amount, final String cardNumber,String exp,String cv2, int serverID, final Callback<Void> callback) {
        try {
            Log.i(TAG,"Doing test transaction...");
        // The consumer reference starts null, so the blank check below always replaces it with the
        // device UUID.
        String consumerRef=null;
        // The millisecond timestamp gives each run a distinct reference, and the same string is
        // passed to the collection so both calls carry one payment reference.
        final String paymentRef="Test Transaction "+System.currentTimeMillis();
        // Initialisation happens before the request is built, so any exception it throws lands in
        // the outer catch and is reported as a pre-auth request error.
        JudoPayments.init(ctx,yourApiToken,yourApiSecret,yourJudoID,serverID);
        final PaymentCardRequest request = new PaymentCardRequest(ctx);
        if (BaseData.isBlank(consumerRef)) {
            DeviceUuidFactory f = new DeviceUuidFactory(ctx);
            consumerRef = f.getDeviceUuid();
        }
        request.setConsumerReference(consumerRef);
        request.setJudoId(yourJudoID);
        request.setAmount(amount);
        request.setMobileNumber(null);
        request.setCardNumber(cardNumber);
        request.setExpiryDate(exp);
        request.setCv2(cv2);
        request.setEmailAddress(null);
        request.setPaymentReference(paymentRef);
        request.setPaymentMetaData(null);
        // The same PaymentAction instance is captured by the pre-auth callback and used again to
        // issue the collection.
        final PaymentAction pa=PaymentAction.getInstance();
        pa.preAuth(ctx, request, new Callback<PaymentResponse>(ctx) {
            @Override
            protected void onSuccess(PaymentResponse paymentResponse) {
                Log.i(TAG,"Pre-auth response: "+paymentResponse);
                // The receipt ID returned by the pre-auth tells the collection which authorisation
                // to draw on.
                final String receiptID=paymentResponse.getReceiptId();
                // The amount is read as the pre-auth request read it, e.g. "12.50" or "£12.50".
                float amt=BaseRequest.makeFloat(amount);
                final CollectionRequest colRequest=new CollectionRequest(ctx,receiptID,amt,paymentRef);
                try {
                    pa.collection(ctx,colRequest,new Callback<PaymentResponse>(ctx) {
                        @Override
                        protected void onSuccess(PaymentResponse paymentResponse) {
                            try {
                                Log.i(TAG, "Collection response: " + paymentResponse);
                                // Succeed takes null because the callback is typed Void, and this
                                // is reached only after both the pre-auth and the collection have
                                // succeeded.
                                callback.succeed(null);
                            } catch (Exception e) {
                                callback.error(new Exception("Error creating refund request",e));
                            }
                        }

                        @Override
                        protected void onError(Exception e) {
                            // Failures reported by the collection call arrive here, wrapped so the
                            // caller can tell them apart from pre-auth failures.
                            callback.error(new Exception("Error during Collection",e));
                        }
                    });
                } catch (Exception e) {
                    // Only exceptions thrown while starting the collection are caught here, and
                    // failures reported later come through onError above.
                    callback.error(new Exception("Error creating collection request",e));
                }
            }

            @Override
            protected void onError(Exception e) {
                callback.error(new Exception("Error during Pre-Auth",e));
            }
        });
        } catch (Exception e) {
            // Only exceptions thrown synchronously while setting up or sending the pre-auth are
            // caught here, and the service's own failures arrive through the nested onError
            // methods.
            callback.error(new Exception("Error creating pre-auth request",e));
        }
    }
}
