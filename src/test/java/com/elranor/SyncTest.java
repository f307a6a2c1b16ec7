/*
 * logIn clicks Landing's log-in button and fills LoginActivity with the demo credentials. It
 * passes login's intent back to the same Landing controller and waits until Landing finishes. It
 * returns Landing so callers can read what it started. The test seeds a stale local card and logs
 * in, then expects the device's store to hold only the account's card. It then shows that a card
 * written on the device appears in the grid at once and is removed by the next sync because the
 * server lacks it.
 */
package com.elranor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.elranor.model.LoyaltyCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends ApiTest {

    /** Landing's "Log in" button, the login form for the demo user, then Landing's login route. */
    static LandingActivity logIn() {
        ActivityController<LandingActivity> controller = Robolectric.buildActivity(LandingActivity.class).setup();
        LandingActivity landing = controller.get();
        // The button is found by position: the last child of the parent that holds the Facebook
        // button.
        ViewGroup form = (ViewGroup) landing.findViewById(R.id.facebook_login_button).getParent();
        Button logInButton = (Button) form.getChildAt(form.getChildCount() - 1);
        // Asserting the label makes a layout change fail here instead of clicking the wrong
        // button.
        assertEquals(landing.getString(R.string.log_in), logInButton.getText().toString());
        logInButton.performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(landing).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("demo1234");
        login.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);
        // Login's started intent is delivered to the existing Landing through newIntent, as with
        // CLEAR_TOP in LoginTest.
        controller.newIntent(shadowOf(login).getNextStartedActivity());
        waitFor(landing::isFinishing);
        return landing;
    }

    static void storeLocalCard(Context ctx, int id, String name) {
        LoyaltyCard card = new LoyaltyCard();
        card.cardID = id;
        card.storeName = name;
        // Every stored card gets the number 1; only the id and the name tell them apart.
        card.cardNumber = "1";
        LoyaltyCard.save(ctx, card);
    }

    @Test
    public void loginAndBackgroundSyncMergeTheAccountsCardsIntoTheGrid() {
        Context ctx = ZippyApp.getAppContext();
        storeLocalCard(ctx, 99, "Stale");
        Intent next = shadowOf(logIn()).getNextStartedActivity();
        // Card 99 is gone after the login sync, and only the account's card is left.
        waitFor(() -> LoyaltyCard.load(ctx).size() == 1 && "Coffee Club".equals(LoyaltyCard.load(ctx).get(0).storeName));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        CardsTabTest.openCardsTab(main, 2);
        // A card stored on this device shows at once; the background sync drops it, as the server lacks it.
        storeLocalCard(ctx, 99, "Stale");
        // The grid grows to three entries, with the locally stored card at index 2, before any
        // sync has run.
        RecyclerView grid = CardsTabTest.waitForGrid(main, 3);
        assertEquals("Stale", CardsTabTest.title(grid, 2));
        // The sync is triggered directly, and the next wait checks that it shrank the grid back to
        // two.
        ZippyApp.updateUserDetails();
        grid = CardsTabTest.waitForGrid(main, 2);
        assertEquals("Coffee Club", CardsTabTest.title(grid, 1));
    }
}
