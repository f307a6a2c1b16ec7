package com.elranor.zippyapi;

import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Texts made from Retrofit failures, for analytics and for the user.
 */
public final class RetrofitUtils {

    private RetrofitUtils() {
    }

    /**
     * e.g. "Error linking card. HTTP 404 /users/merge Not Found" or "... NETWORK: timeout".
     */
    public static String getErrorDescription(String prefix, RetrofitError error) {
        StringBuilder bld = new StringBuilder(prefix);
        if (error.getResponse() != null) {
            bld.append(" HTTP ").append(error.getResponse().getStatus());
        } else {
            bld.append(" ").append(error.getKind());
        }
        if (error.getUrl() != null) {
            bld.append(" ").append(error.getUrl());
        }
        if (error.getMessage() != null) {
            bld.append(" ").append(error.getMessage());
        }
        return bld.toString();
    }

    /**
     * The server's "message" when it sent one, else a text for the kind of failure.
     */
    public static String getUserErrorDescription(RetrofitError error) {
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            return "Unable to reach the server. Please check your connection and try again.";
        }
        String message = error.getResponse() != null ? ZippyApi.getServerResponseErrorMessage(error) : null;
        return message != null ? message : "Something went wrong. Please try again later.";
    }

    /**
     * The body as text, or null when there is no response or body.
     */
    @Nullable
    public static String getBodyString(@Nullable Response response) throws IOException {
        if (response == null || response.getBody() == null) {
            return null;
        }
        InputStream in = response.getBody().in();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
