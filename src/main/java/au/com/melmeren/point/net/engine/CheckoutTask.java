/*
 * Wraps a check-in record as a CHECK_IN request with the body under "checkIn" and sends it through
 * FenceSyncTask. A failed check-in is therefore stored as a fence sync record and resent together
 * with them.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;

import au.com.melmeren.application.model.action.record.TriggerRecord;
import au.com.melmeren.application.model.sync.FenceSyncRecord;

/** Uploads a check-in. */
final class CheckoutTask extends FenceSyncTask {
    CheckoutTask(Context context, TriggerRecord record) {
        super(context, new FenceSyncRecord(Request2.CHECK_IN,
                Request2.payload(context, Request2.CHECK_IN, "checkIn", new JsonCodec().toJson(record))));
    }
}
