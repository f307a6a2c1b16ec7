/*
 * Covers email login. From Landing, a wrong password shows the inline error. The right password
 * sends LoginActivity back to Landing with CLEAR_TOP, and Landing then opens Main and finishes.
 * The user is left stored on the device, with the push named user set. The second test reaches
 * login through Signup's prompt and checks that the forgot-password dialog is prefilled with the
 * typed email. It also checks that a confirmation toast follows the reset request.
 */
package com.elranor;

import static com.elranor.SignupTest.next;
import static com.elranor.SignupTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elranor.zippyapi.User;
import com.urbanairship.UAirship;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ApiTest {

    @Test
    public void emailLoginFromLandingShowsAWrongPasswordThenOpensMain() {
        ActivityController<LandingActivity> landing = Robolectric.buildActivity(LandingActivity.class).setup();
        clickText(landing.get(), R.string.log_in);
        // next() waits for the start, asserts its target, and returns the intent that builds the
        // real LoginActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next(landing.get(), LoginActivity.class)).setup().get();
        text(login, R.id.email, "demo@example.com");
        text(login, R.id.password, "wrong");
        login.findViewById(R.id.login_button).performClick();
        TextView error = login.findViewById(R.id.error_message);
        // The login call answers asynchronously, so the error view is polled rather than read
        // right after the click.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.error_invalid_email_password), error.getText().toString());

        text(login, R.id.password, "demo1234");
        login.findViewById(R.id.login_button).performClick();
        Intent back = next(login, LandingActivity.class);
        // With CLEAR_TOP the existing Landing receives the intent. The test mimics this by calling
        // newIntent on the same controller instead of building a second Landing.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0); // to the Landing below
        landing.newIntent(back);
        next(landing.get(), MainActivity.class);
        assertTrue(landing.get().isFinishing());
        User stored = User.getUser(ZippyApp.getContext());
        assertEquals("Dana", stored.firstName);
        // The push named-user id is the numeric user id turned into a string.
        assertEquals(String.valueOf(stored.id), UAirship.shared().getNamedUser().getId()); // push identity
    }

    @Test
    public void signupsLoginPromptOffersThePasswordReset() {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        signup.findViewById(R.id.login_prompt).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next(signup, LoginActivity.class)).setup().get();
        text(login, R.id.email, "demo@example.com");
        login.findViewById(R.id.forgot_password).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog's input starts with the email already typed on the login form.
        assertEquals("demo@example.com", dialog.getInputEditText().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The toast only appears once the server has answered the reset request.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.account_reset_sent, "demo@example.com"), ShadowToast.getTextOfLatestToast());
    }
}
