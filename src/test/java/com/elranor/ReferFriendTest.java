/*
 * Opens the referral screen from Main's refer button and checks where sharing leads, based on the
 * stored verification state. A verified user gets a chooser wrapping a share intent whose text
 * ends with the referral link. A user stored as email-verified only is sent to MobileVerify
 * instead. openFromCheckin also asserts that the refer_url extra carries the referral code.
 */
package com.elranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elranor.zippyapi.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReferFriendTest extends ApiTest {

    private ReferFriendActivity openFromCheckin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.referFriendBtn).performClick();
        Intent refer = shadowOf(main).getNextStartedActivity();
        // The extra holds only the code. The full link in the share text is built by the referral
        // screen, as the first test's ending check shows.
        assertEquals("R1001B1", refer.getStringExtra("refer_url"));
        return Robolectric.buildActivity(ReferFriendActivity.class, refer).setup().get();
    }

    @Test
    public void verifiedUserSharesTheLinkWithTheirReferralCode() {
        signIn();
        ReferFriendActivity refer = openFromCheckin();
        refer.findViewById(R.id.shareLinkBtn).performClick();

        Intent chooser = shadowOf(refer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual share intent in its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://my.loyalty.example/referral/R1001B1"));
    }

    @Test
    public void unverifiedPhoneIsSentToMobileVerify() {
        signIn();
        // Overwriting the stored verification flag after sign-in makes the screen see an
        // email-only user. commit() writes synchronously, so the value is in place before the
        // screen opens.
        ZippyApp.getContext().getSharedPreferences(User.PREFS_NAME, 0).edit().putInt(User.PREF_USER_VERIFIED, User.VERIFIED_EMAIL).commit();
        ReferFriendActivity refer = openFromCheckin();
        refer.findViewById(R.id.shareLinkBtn).performClick();

        assertEquals(MobileVerify.class.getName(), shadowOf(refer).getNextStartedActivity().getComponent().getClassName());
    }
}
