/*
 * Checks the message getUserErrorDescription gives for a failed Retrofit call. It is the server's
 * JSON "message" when the error body has one, a general text when the body cannot be read that
 * way, and a connection text for network errors.
 */
package com.elranor.zippyapi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

@RunWith(RobolectricTestRunner.class)
public class RetrofitUtilsTest {

    /**
     * Wraps the status and a JSON-typed body in a Response and turns that into an HTTP
     * RetrofitError; no request is made to the URL.
     */
    private static String userText(int status, String body) {
        Response response = new Response("http://127.0.0.1/x", status, "Reason", Collections.emptyList(),
                new TypedByteArray("application/json", body.getBytes()));
        return RetrofitUtils.getUserErrorDescription(RetrofitError.httpError("http://127.0.0.1/x", response, null, null));
    }

    @Test
    public void theUserSeesTheServersMessageElseAGeneralText() {
        assertEquals("Unknown QR code", userText(404, "{\"message\":\"Unknown QR code\"}"));
        // The body is not JSON, so there is no message to show and the general text is used.
        assertEquals("Something went wrong. Please try again later.", userText(502, "<html>"));
        assertEquals("Unable to reach the server. Please check your connection and try again.",
                RetrofitUtils.getUserErrorDescription(RetrofitError.networkError("http://127.0.0.1/x", new IOException())));
    }
}
