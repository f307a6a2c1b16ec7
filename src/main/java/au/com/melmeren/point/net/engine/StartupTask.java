/*
 * Sends the start-up request synchronously through an anonymous UploadThread whose run() is called
 * directly, and keeps whichever callback answers in the response or failure field. Once the
 * request returns, it reports exactly one outcome to the engine. No response means the backend
 * could not be reached, and a response that is not ok means it refused. An ok response first
 * installs any config it carries as a DefaultUserConfig, then calls onStart.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.os.Build;

import au.com.melmeren.application.model.config.UserConfig;
import au.com.melmeren.point.BDAuthenticationError;
import au.com.melmeren.protocol.model.response.ServerResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authenticates the installation with the backend (the start-up request) and applies the settings it
 * sends back. Then tells the engine: onStart, onAuthenticationError when the backend could not be
 * asked, or onAuthenticationFailed when it refused.
 */
final class StartupTask extends Thread {
    private final Context context;
    private final LocationEngine2 engine;
    /**
     * Written by the upload callbacks and read once the request returns; still null when the
     * request failed or neither callback ran.
     */
    private ServerResponse response;
    private String failure;

    StartupTask(Context context, LocationEngine2 engine) {
        this.context = context;
        this.engine = engine;
    }

    @Override
    public void run() {
        final JSONObject device;
        try {
            device = new JSONObject().put("packageName", context.getPackageName()).put("platform", "android")
                    .put("osVersion", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            // The keys are constants, so a JSONException here is not expected and is rethrown
            // unchecked rather than reported as an authentication error.
            throw new IllegalStateException(e);
        }
        // The request runs on this thread.
        new UploadThread(context) {
            @Override
            Request2 createRequest() {
                return new Request2(Request2.START_UP, Request2.payload(context, Request2.START_UP, "device", device));
            }

            @Override
            void onSuccess(String responseText, ServerResponse serverResponse) {
                response = serverResponse;
            }

            @Override
            void onFailure(String errorMessage) {
                failure = errorMessage;
            }
        }.run();

        // A null response covers the failure callback; failure then holds its message, or null if
        // neither callback ran.
        if (response == null) {
            engine.onAuthenticationError(new BDAuthenticationError("Could not reach the backend: " + failure));
        } else if (!response.isOk()) {
            engine.onAuthenticationFailed(new BDAuthenticationError("The backend refused: " + response.getMessage()));
        } else {
            // The user config is replaced only when the backend sent one, and before onStart, so
            // the engine starts with it.
            if (response.getConfig() != null) {
                UserConfig config = new DefaultUserConfig();
                config.loadConfigData(response.getConfig().toString());
                engine.setUserConfig(config);
            }
            engine.onStart();
        }
    }
}
