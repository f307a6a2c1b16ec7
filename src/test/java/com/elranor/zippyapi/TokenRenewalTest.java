/*
 * Exercises the API client's token renewal against ApiStubServer. Each test signs in first, then
 * rewrites the saved account so that its token looks old or its refresh token is refused, and
 * makes one serverUser call. The checks are these: an old token is refreshed before the call with
 * no 401 tracked; a Facebook-only account whose refresh fails posts exactly one EventUnauthorized;
 * and a refresh refused with 401 is recovered with the saved password and posts no such event.
 */
package com.elranor.zippyapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.elranor.ApiTest;
import com.elranor.ZippyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

/** The request interceptor's renewal order, against the stand-in's token rules. */
@RunWith(RobolectricTestRunner.class)
public class TokenRenewalTest extends ApiTest {

    /**
     * This is the account store the API client itself reads, so edits here change what the next
     * call sends.
     */
    private ZippyAccountManager store;

    @Before
    public void signInFirst() {
        signIn();
        store = ZippyApi.getInstance().getTokenStore();
    }

    /**
     * A retrievedAt of 0 dates the token to the epoch, far past any lifetime, so the next call
     * must renew it first.
     */
    private void storeAccount(long retrievedAt, String refreshToken) {
        ZippyAccount account = store.getAccount();
        account.tokenRetrievedAt = retrievedAt;
        account.refreshToken = refreshToken;
        store.putAccount(account);
    }

    @Test
    public void aTokenPastItsLifetimeIsRefreshedBeforeTheCall() {
        String refresh = store.getAccessToken().refreshToken;
        api.expireTokens();
        storeAccount(0, refresh);
        serverUser();
        assertNotEquals(refresh, store.getAccessToken().refreshToken);
        // No tracked hit mentions "code: 401", so the call did not fail before the refresh.
        assertFalse(ZippyApp.getTracker().getSentHits().toString().contains("code: 401"));
    }

    /**
     * Counts EventUnauthorized posts. It is public with an onEvent method, the form the greenrobot
     * EventBus looks for, and the count is volatile in case the event is posted from another
     * thread.
     */
    public static class Unauthorized {
        public volatile int count;

        public void onEvent(ZippyApp.EventUnauthorized event) {
            count++;
        }
    }

    private static int unauthorizedEventsDuringACall() {
        Unauthorized unauthorized = new Unauthorized();
        EventBus.getDefault().register(unauthorized);
        try {
            serverUser();
        } finally {
            EventBus.getDefault().unregister(unauthorized);
        }
        return unauthorized.count;
    }

    @Test
    public void aFacebookOnlyAccountWhoseRefreshIsRefusedIsUnauthorizedAtOnce() {
        ZippyAccount account = store.getAccount();
        // With no saved password and a Facebook ID set, the client has no password to fall back
        // on.
        account.encrytedPassword = null;
        account.facebookID = "3003";
        store.putAccount(account);
        storeAccount(0, "revoked");
        assertEquals(1, unauthorizedEventsDuringACall());
    }

    @Test
    public void aRefreshRefusedWith401IsRenewedWithTheStoredPasswordWithoutALogout() {
        // Refresh requests now get 401, so renewal has to go through the stored password.
        api.refuseRefreshTokensWith(401);
        storeAccount(0, "revoked");
        assertEquals(0, unauthorizedEventsDuringACall());
    }
}
