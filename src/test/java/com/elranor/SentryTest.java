/*
 * Checks that a failed API call is reported through Raven. Standard output is swapped for a
 * buffer, and Raven is initialised so that its connection prints into that buffer. A password
 * reset for an email with no account then provokes a 404. The JSON event printed after the marker
 * is parsed, and its message, level and build tag are checked.
 */
package com.elranor;

import static com.elranor.SignupTest.text;
import static org.junit.Assert.assertEquals;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.getsentry.raven.android.Raven;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class SentryTest extends ApiTest {

    @Test
    public void aFailedApiCallReachesSentry() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Autoflush makes each printed line reach the buffer at once, which the polling below
            // depends on.
            System.setOut(new PrintStream(out, true));
            Raven.init(ZippyApp.getContext()); // the DSN's "out" connection prints to System.out as it is now
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            text(login, R.id.email, "nobody@example.com");
            login.findViewById(R.id.forgot_password).performClick();
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
            // Polling stops once the marker and the start of the event's JSON object have been
            // printed.
            waitFor(() -> out.toString().contains("Raven event:\n{"));
        } finally {
            // Restoring in finally keeps a failed wait from leaving later tests printing into the
            // buffer.
            System.setOut(stdout);
        }
        // The event is the single line right after the first Raven event marker.
        String json = out.toString().split("Raven event:\n")[1].split("\n")[0];
        JsonObject event = new JsonParser().parse(json).getAsJsonObject();
        assertEquals("RetrofitError, 404, {\"message\":\"No account uses that email address\"}", event.get("message").getAsString());
        // Level and build tag are joined so that one assertion checks both.
        assertEquals("error PROD", event.get("level").getAsString() + " " + event.getAsJsonObject("tags").get("build").getAsString());
    }
}
