/*
 * Builds a sync task for a notification. JsonCodec encodes the action and the zone event into a
 * body, which is wrapped in the common request payload under "notification". FenceSyncTask
 * receives the result as a FenceSyncRecord.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;

import au.com.melmeren.application.model.sync.FenceSyncRecord;
import au.com.melmeren.rules.model.action.RuleAction;

import org.json.JSONException;
import org.json.JSONObject;

/** Tells the backend that a zone ran one of its actions. */
final class NotificationTask extends FenceSyncTask {
    NotificationTask(Context context, RuleAction action, ZoneEvent event) {
        super(context, new FenceSyncRecord(Request2.NOTIFICATION,
                Request2.payload(context, Request2.NOTIFICATION, "notification", body(action, event))));
    }

    /**
     * A JSONException becomes IllegalArgumentException, so a bad action or event fails the
     * constructor instead of producing a partial record.
     */
    private static JSONObject body(RuleAction action, ZoneEvent event) {
        JsonCodec codec = new JsonCodec();
        try {
            return new JSONObject().put("action", codec.toJson(action)).put("event", codec.toJson(event));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
