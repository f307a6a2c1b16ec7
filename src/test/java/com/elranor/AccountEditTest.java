/*
 * Drives the account edit screen against the test API server. A changed name with the phone
 * cleared leads through phone verification, using the code the server issued. An edit refused
 * while offline is saved once OK is pressed again with the network back.
 */
package com.elranor;

import static com.elranor.SignupTest.next;
import static com.elranor.SignupTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.elranor.zippyapi.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountEditTest extends ApiTest {

    @Test
    public void aChangedProfileIsSavedAndANewPhoneVerified() {
        signIn();
        AccountEditActivity edit = Robolectric.buildActivity(AccountEditActivity.class).setup().get();
        text(edit, R.id.firstname, "Dani");
        // Clearing the phone makes the verify screen ask for a number.
        text(edit, R.id.primaryPhoneEdit, "");
        shadowOf(edit).clickMenuItem(R.id.menu_item_ok);

        MobileVerify verify = Robolectric.buildActivity(MobileVerify.class, next(edit, MobileVerify.class)).setup().get();
        assertEquals(View.VISIBLE, verify.findViewById(R.id.phone_container).getVisibility()); // no number yet
        text(verify, R.id.phone, "0400000002");
        verify.findViewById(R.id.send_code_button).performClick();
        // Waits for the server to issue a code and for the verify button to become enabled before
        // typing it.
        waitFor(() -> api.lastPhoneCode() != null && verify.findViewById(R.id.verify_button).isEnabled());
        text(verify, R.id.code, api.lastPhoneCode());
        verify.findViewById(R.id.verify_button).performClick();
        waitFor(() -> edit.isFinishing() && verify.isFinishing());
        // The verified flags form a bit set, and only the phone bit is checked.
        assertEquals(User.VERIFIED_PHONE, User.readVerified(edit) & User.VERIFIED_PHONE);

        User server = serverUser();
        // The server holds both the new name and the verified number, and the local user holds the
        // name.
        assertEquals("Dani 0400000002", server.firstName + " " + server.phonePrimary);
        assertEquals("Dani", User.getUser(edit).firstName);
    }

    @Test
    public void anEditRefusedOfflineIsSavedWhenOkIsPressedAgainOnline() {
        signIn();
        AccountEditActivity edit = Robolectric.buildActivity(AccountEditActivity.class).setup().get();
        ConnectivityManager connectivity = edit.getSystemService(ConnectivityManager.class);
        // The network is kept so it can be put back after the offline press.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        text(edit, R.id.lastname, "Dawson");
        // With no active network, this first OK does not save; the second press does.
        shadowOf(edit).clickMenuItem(R.id.menu_item_ok);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        shadowOf(edit).clickMenuItem(R.id.menu_item_ok);
        // The local user changes only after the online save, so this wait comes before the server
        // check.
        waitFor(() -> "Dawson".equals(User.getUser(edit).lastName));
        assertEquals("Dawson", serverUser().lastName);
    }
}
