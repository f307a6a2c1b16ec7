/*
 * Walks one signed-in user through three expired-session cases. With a valid refresh token, a new
 * access token is obtained. With a revoked refresh token, it falls back to a new grant using the
 * stored password. With a revoked refresh token and a stale stored password, updating user details
 * logs out to Landing.
 */
package com.elranor;

import static com.elranor.SignupTest.next;
import static org.junit.Assert.assertNotEquals;

import com.elranor.zippyapi.User;
import com.elranor.zippyapi.ZippyAccount;
import com.elranor.zippyapi.ZippyAccountManager;
import com.elranor.zippyapi.ZippyApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionRenewalTest extends ApiTest {

    @Test
    public void anExpiredSessionIsRenewedAndARefusedOneLogsOutToLanding() {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ZippyAccountManager store = ZippyApi.getInstance().getTokenStore();
        String token = store.getAccessToken().accessToken;
        api.expireTokens();
        serverUser(); // refreshed with the refresh token
        // The assignment inside the arguments runs after the old token is read. The assertion
        // therefore compares old with new, and token keeps the new value for the second
        // comparison.
        assertNotEquals(token, token = store.getAccessToken().accessToken);

        ZippyAccount account = store.getAccount();
        account.refreshToken = "revoked";
        // The edited account is written back with putAccount so that the next renewal sends the
        // revoked refresh token.
        store.putAccount(account);
        api.expireTokens();
        serverUser(); // the refresh is refused: a new grant with the stored password
        assertNotEquals(token, store.getAccessToken().accessToken);

        account = store.getAccount();
        account.refreshToken = "revoked";
        store.putAccount(account);
        // The stored password no longer matches the account, so the fallback grant fails as well.
        store.savePassword("changed elsewhere");
        api.expireTokens();
        ZippyApp.updateUserDetails();
        next(main, LandingActivity.class);
        // Logout is complete only when Main is finishing, the API is no longer authorized, and the
        // stored user id is zero or below.
        waitFor(() -> main.isFinishing() && !ZippyApi.getInstance().isAuthorized() && User.readID(main) <= 0);
    }
}
