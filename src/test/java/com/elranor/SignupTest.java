/*
 * Runs an email signup from Landing through three screens and supplies the helpers next, text and
 * error used by other tests. The test first seeds a legacy card database with one card the server
 * refuses, and submits the empty form to see the field errors and the terms toast. It then fills
 * every step, hands the result back to Landing, and checks that Main opens. It also checks that
 * the legacy file stays and that the server user holds the entered profile.
 */
package com.elranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;

import com.elranor.zippyapi.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SignupTest extends ApiTest {

    @Test
    public void emailSignupGoesThroughBothStepsAndLandingOpensMain() {
        File legacy = LegacyCardsTest.oldDatabase(new String[]{"777", "Video Barn"});
        api.refuseCardUploads("777");
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        clickText(landing, R.string.sign_up);
        IntentForResult toSignup = shadowOf(landing).getNextStartedActivityForResult();
        // Landing starts signup for a result with the request code that signup defines.
        assertEquals(SignupActivity.SIGNUP_ACTIVITY_REQUEST_CODE, toSignup.requestCode);
        shadowOf(landing).getNextStartedActivity(); // the same start, in the plain list

        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, toSignup.intent).setup().get();
        signup.findViewById(R.id.signup_button).performClick();
        // One empty submit reports both field errors and the terms toast, so validation does not
        // stop at the first failure.
        assertEquals(signup.getString(R.string.error_email_required), error(signup, R.id.email));
        assertEquals(signup.getString(R.string.error_invalid_password), error(signup, R.id.password));
        assertEquals("You must agree to the terms and conditions", ShadowToast.getTextOfLatestToast());
        text(signup, R.id.email, "new@example.com");
        text(signup, R.id.password, "pass1234");
        signup.findViewById(R.id.terms_check).performClick();
        signup.findViewById(R.id.signup_button).performClick();
        SignUpStepTwoActivity two = Robolectric.buildActivity(SignUpStepTwoActivity.class, next(signup, SignUpStepTwoActivity.class)).setup().get();
        // Signup ends itself with RESULT_OK as soon as step two opens.
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());

        text(two, R.id.firstname, "Sam");
        text(two, R.id.lastname, "Smith");
        // Gender is typed as Male and is stored on the server as male, as the final check shows.
        text(two, R.id.gender, "Male");
        text(two, R.id.post_code, "4101");
        text(two, R.id.suburb, "West End");
        two.findViewById(R.id.next_button).performClick();
        SignUpStepThreeActivity three = Robolectric.buildActivity(SignUpStepThreeActivity.class, next(two, SignUpStepThreeActivity.class)).setup().get();

        shadowOf(three).setIsTaskRoot(false); // Landing waits underneath for the signup result
        ((DatePicker) three.findViewById(R.id.dob)).updateDate(1990, 4, 17);
        ((CheckBox) three.findViewById(R.id.over_18)).setChecked(true);
        three.findViewById(R.id.finish_button).performClick();
        waitFor(three::isFinishing);
        // Step three only finishes and starts nothing; opening Main is left to Landing.
        assertNull(shadowOf(three).getNextStartedActivity());
        // The signup result is handed to Landing by hand, standing in for the system.
        shadowOf(landing).receiveResult(toSignup.intent, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
        assertTrue(landing.isFinishing());
        // The old app's card that the server refused stays for the next login.
        waitFor(() -> ZippyApp.getTracker().getSentHits().toString().contains("Error saving legacy card"));
        assertTrue(legacy.exists());

        User user = serverUser();
        // The over-18 box, once checked, comes back from the server as 1.
        assertEquals("new@example.com West End male 1990-05-17 1",
                user.email + " " + user.suburb + " " + user.gender + " " + user.dob + " " + user.over_18);
    }

    static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        // The helper returns null when the field shows no error, which lets callers assert that
        // there is none.
        return error == null ? null : error.toString();
    }

    static void text(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Waits for the activity to start the next screen and checks which one it is; the system's
     * permission requests are passed over.
     */
    static Intent next(Activity activity, Class<?> expected) {
        Intent intent;
        do {
            // Each pass waits for one more recorded start.
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent.getComponent() == null);
        // Class names are compared, so a start of the wrong screen fails here with both names
        // shown.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
