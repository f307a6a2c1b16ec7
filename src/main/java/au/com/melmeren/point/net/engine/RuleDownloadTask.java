/*
 * Requests the rules for an area around a fix. createRequest encodes the fix, radius and
 * maxAccuracy as a query inside the common request payload. The UploadThread base then calls
 * onSuccess or onFailure, and both report to the listener. A response without a rule spec counts
 * as a failure, not a success.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;

import au.com.melmeren.network.rules.task.result.RuleDownloadResult;
import au.com.melmeren.point.net.engine.filter.TrackedLocation;
import au.com.melmeren.protocol.model.response.ServerResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the rules for the area around a fix. radius is the area asked for in metres (-1: the
 * backend decides); maxAccuracy the worst fix accuracy the rules must work with.
 */
final class RuleDownloadTask extends UploadThread {
    private final RuleDownloadListener listener;
    private final TrackedLocation location;
    private final int radius;
    private final int maxAccuracy;

    RuleDownloadTask(Context context, RuleDownloadListener listener, TrackedLocation location, int radius, int maxAccuracy) {
        super(context);
        this.listener = listener;
        this.location = location;
        this.radius = radius;
        this.maxAccuracy = maxAccuracy;
    }

    @Override
    Request2 createRequest() {
        // With no fix, the query holds only radius and maxAccuracy, so the backend receives no
        // position.
        JSONObject query = location == null ? new JSONObject() : new JsonCodec().toJson(location);
        try {
            query.put("radius", radius).put("maxAccuracy", maxAccuracy);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return new Request2(Request2.RULE_DOWNLOAD, Request2.payload(context, Request2.RULE_DOWNLOAD, "query", query));
    }

    @Override
    void onSuccess(String responseText, ServerResponse response) {
        // A missing rule spec is reported through onRuleUpdatedFailure, with ": " and the
        // backend's message appended only when the response carries one.
        if (response.getRuleSpec() == null) {
            listener.onRuleUpdatedFailure("The backend sent no rules" + (response.getMessage() == null ? "" : ": " + response.getMessage()));
        } else {
            listener.onRuleUpdatedSuccess(new RuleDownloadResult(response.getRuleSpec(), null));
        }
    }

    @Override
    void onFailure(String errorMessage) { listener.onRuleUpdatedFailure(errorMessage); }
}
