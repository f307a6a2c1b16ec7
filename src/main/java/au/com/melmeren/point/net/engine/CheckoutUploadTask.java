/*
 * Gives UploadThread a CHECK_OUT request whose "checkOut" body is the update as JsonCodec encodes
 * it: the check-in's entry event, the checkout time and the event time, with dates in epoch
 * milliseconds. On failure the update is kept in the CheckoutStore.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;

import au.com.melmeren.application.model.checkout.record.CheckoutUpdate;
import au.com.melmeren.protocol.model.response.ServerResponse;

/**
 * Uploads a check-out (a new one, or a stored CheckoutEntry); when that fails it is stored to be
 * sent again (LocationEngine2.restoreFenceCheckouts).
 */
final class CheckoutUploadTask extends UploadThread {
    private final CheckoutUpdate update;

    CheckoutUploadTask(Context context, CheckoutUpdate update) {
        super(context);
        this.update = update;
    }

    @Override
    Request2 createRequest() {
        return new Request2(Request2.CHECK_OUT,
                Request2.payload(context, Request2.CHECK_OUT, "checkOut", new JsonCodec().toJson(update)));
    }

    @Override
    void onSuccess(String responseText, ServerResponse response) {
        DebugLog.log("COE checkout uploaded: " + update.getEntryEvent(), "checkout", context, true, true);
    }

    @Override
    void onFailure(String errorMessage) {
        DebugLog.log("COE checkout upload failed, kept for later: " + errorMessage, "checkout", context, true, true);
        // The update is stored as a checkout entry, not as a fence sync record, so it is resent by
        // the check-out restore path rather than with zone events.
        CheckoutStore.getInstance(context).addCheckoutEntry(update);
    }
}
