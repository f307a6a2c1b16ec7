package au.com.melmeren.point.net.engine;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/** A backend request: its type and its JSON payload (see JsonCodec for the shapes). */
final class Request2 {
    /** Authentication and settings; never retried by a job. */
    static final int START_UP = 1;
    static final int RULE_DOWNLOAD = 2;
    static final int NOTIFICATION = 3;
    static final int CHECK_IN = 4;
    static final int CHECK_OUT = 5;

    private final int requestType;
    private final JSONObject payload;

    Request2(int requestType, JSONObject payload) {
        this.requestType = requestType;
        this.payload = payload;
    }

    int getRequestType() { return requestType; }
    JSONObject getPayload() { return payload; }

    /** The payload every request carries: its type, the installation and the engine version, plus one body entry. */
    static JSONObject payload(Context context, int requestType, String key, Object body) {
        try {
            return new JSONObject().put("requestType", requestType)
                    .put("installRef", DeviceStore.getInstance(context).getInstallRef())
                    .put("sdkVersion", UploadThread.SDK_VERSION.toString())
                    .put(key, body);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
