package au.com.melmeren.application.model.sync;

import org.json.JSONObject;

/**
 * A zone event request (check-in or notification) whose upload failed, kept with its payload until
 * it is sent again.
 */
public class FenceSyncRecord {
    private final int requestType;
    private final JSONObject payload;

    public FenceSyncRecord(int requestType, JSONObject payload) {
        this.requestType = requestType;
        this.payload = payload;
    }

    public int getRequestType() { return requestType; }
    public JSONObject getPayload() { return payload; }
}
