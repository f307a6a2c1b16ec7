/*
 * Checks that resuming MainActivity syncs the user, cards and businesses only when more than ten
 * minutes have passed. It does this by moving the app's static last-refresh time back and counting
 * OnTimer analytics hits.
 */
package com.elranor;

import static org.junit.Assert.assertEquals;

import com.elranor.model.LoyaltyCard;
import com.elranor.zippyapi.Business;
import com.elranor.zippyapi.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest extends ApiTest {

    /** The app's sync clock is wall time kept in a static; this moves its last sync 11 minutes back. */
    static void tenMinutesPass() {
        long last = ReflectionHelpers.getStaticField(ZippyApp.class, "mLastRefreshTime");
        // Eleven minutes clears the ten-minute gap with a minute to spare, without any waiting.
        ReflectionHelpers.setStaticField(ZippyApp.class, "mLastRefreshTime", last - 11 * 60 * 1000L);
    }

    private static long timedRefreshes() {
        // Counts sent hits whose event label field &el is OnTimer, which mark the timed refreshes.
        return ZippyApp.getTracker().getSentHits().stream().filter(h -> "OnTimer".equals(h.get("&el"))).count();
    }

    @Test
    public void resumeSyncsUserCardsAndBusinessesAtMostEveryTenMinutes() {
        signIn();
        // Moved back before the first resume, so that resume finds the last sync old enough.
        tenMinutesPass();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> Business.load(main.get()).size() == 2 && LoyaltyCard.load(main.get()).size() == 1);
        assertEquals("Coffee Club", LoyaltyCard.load(main.get()).get(0).storeName);
        assertEquals(1200, User.readBusinessPoints(main.get(), 1));
        long before = timedRefreshes();

        // Right after a sync, a pause and resume add no timed hit. After the clock is moved back,
        // they add exactly one more.
        main.pause().resume();
        assertEquals(before, timedRefreshes());
        tenMinutesPass();
        main.pause().resume();
        assertEquals(before + 1, timedRefreshes());
    }
}
