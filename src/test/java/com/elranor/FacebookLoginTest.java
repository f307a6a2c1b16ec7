/*
 * Drives the Facebook sign-in from two entry screens under Robolectric. loginWithFacebook clicks
 * the button and takes the intent that was started for a result. It answers that intent with a
 * token result from FacebookResult.token that grants public_profile and email. It then expects
 * signup step two to open and the starting screen to finish. Each test adds one check of its own:
 * the token store's Facebook id after Landing, or Signup's RESULT_OK.
 */
package com.elranor;

import static com.elranor.SignupTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elranor.zippyapi.User;
import com.elranor.zippyapi.ZippyApi;
import com.facebook.login.FacebookResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest extends ApiTest {

    /** Taps the Facebook button, Facebook answers that the user granted email, and step two opens. */
    private static void loginWithFacebook(Activity activity, String fbUser) {
        activity.findViewById(R.id.facebook_login_button).performClick();
        // Robolectric records a startActivityForResult in both the for-result list and the plain
        // started list.
        Intent toFacebook = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Draining the plain list here keeps next() below from reading this Facebook start instead
        // of the step-two start.
        shadowOf(activity).getNextStartedActivity(); // the same start, in the plain list
        shadowOf(activity).receiveResult(toFacebook, Activity.RESULT_OK,
                FacebookResult.token(toFacebook, "fb-token-" + fbUser, fbUser, "public_profile", "email"));
        next(activity, SignUpStepTwoActivity.class);
        assertTrue(activity.isFinishing());
        // The id saved on the device must equal the id that serverUser() reports, so the token
        // exchange both created the account and stored it locally.
        assertEquals(User.readID(activity), serverUser().id);
    }

    @Test
    public void aNewFacebookUserFromLandingIsAskedForTheProfile() {
        loginWithFacebook(Robolectric.buildActivity(LandingActivity.class).setup().get(), "1001");
        assertEquals("1001", ZippyApi.getInstance().getTokenStore().getKeyFacebookId());
    }

    @Test
    public void facebookFromSignupEndsSignupLikeLanding() {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        loginWithFacebook(signup, "2002");
        // Signup ends with RESULT_OK, the same result that lets Landing finish in SignupTest's
        // flow.
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
    }
}
