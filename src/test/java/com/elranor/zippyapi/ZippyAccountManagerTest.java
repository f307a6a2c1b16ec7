/*
 * Checks ZippyAccountManager's token expiry margin and that the saved password is stored encrypted
 * yet readable by a new manager.
 */
package com.elranor.zippyapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZippyAccountManagerTest {

    private final ZippyAccountManager store = new ZippyAccountManager(RuntimeEnvironment.getApplication());

    /**
     * Saves a one-hour token, backdates its retrieval time by ageMs, and asks isExpired. With
     * 3,600,000 ms of lifetime, ages of 3,539,000 and 3,541,000 ms leave 61 s and 59 s, one on
     * each side of the one-minute margin.
     */
    private boolean expiredAfter(long ageMs) {
        AccessToken token = new AccessToken();
        token.expiresIn = 3600;
        store.save(token);
        ZippyAccount account = store.getAccount();
        account.tokenRetrievedAt -= ageMs;
        store.putAccount(account);
        return store.isExpired();
    }

    @Test
    public void aTokenCountsAsExpiredFromAMinuteBeforeItsEnd() {
        assertFalse(store.isExpired()); // nobody signed in: nothing to renew
        assertFalse(expiredAfter(3_600_000 - 61_000));
        assertTrue(expiredAfter(3_600_000 - 59_000));
    }

    @Test
    public void thePasswordIsKeptEncrypted() {
        store.savePassword("demo1234");
        assertFalse(store.getAccount().encrytedPassword.contains("demo1234"));
        // A new manager on the same application decrypts the password, so it is persisted and not
        // only held in memory.
        assertEquals("demo1234", new ZippyAccountManager(RuntimeEnvironment.getApplication()).getPassword());
    }
}
