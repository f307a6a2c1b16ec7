package au.com.melmeren.point.net.engine;

import android.content.Context;

import au.com.melmeren.application.model.sync.FenceSyncRecord;
import au.com.melmeren.protocol.model.response.ServerResponse;

/**
 * Sends a zone event request (check-in or notification) and, when that fails, stores it in the
 * CheckoutStore to be sent again (LocationEngine2.restoreSubscriptions).
 */
class FenceSyncTask extends UploadThread {
    private final FenceSyncRecord record;

    FenceSyncTask(Context context, FenceSyncRecord record) {
        super(context);
        this.record = record;
    }

    @Override
    Request2 createRequest() { return new Request2(record.getRequestType(), record.getPayload()); }

    @Override
    void onSuccess(String responseText, ServerResponse response) {
        DebugLog.log("Upload of request " + record.getRequestType() + " done", "sdk", context, true, true);
    }

    @Override
    void onFailure(String errorMessage) {
        DebugLog.log("Upload of request " + record.getRequestType() + " failed, kept for later: " + errorMessage, "sdk", context, true, true);
        CheckoutStore.getInstance(context).addFenceSyncRecord(record);
    }
}
