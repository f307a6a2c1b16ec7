/*
 * Checks how MainActivity reads a "deeplink" string extra when it starts. "/cards" selects the
 * cards item of the bottom navigation and puts LoyaltyCardsFragment in the main container. An
 * unrecognised path leaves the check-in item selected with CheckinFragment.
 */
package com.elranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends ApiTest {

    /**
     * Each call builds a separate activity from a fresh intent, so the two links never share a
     * screen or its navigation state.
     */
    private MainActivity open(String link) {
        Intent intent = new Intent(ZippyApp.getContext(), MainActivity.class).putExtra("deeplink", link);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void cardsLinkSelectsTheCardsTabAndAnUnknownOneKeepsCheckin() {
        signIn();
        MainActivity cards = open("/cards");
        assertEquals(R.id.nav_cards, ((BottomNavigationView) cards.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertTrue(cards.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof LoyaltyCardsFragment);

        MainActivity unknown = open("/nowhere");
        assertEquals(R.id.nav_checkin, ((BottomNavigationView) unknown.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertTrue(unknown.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof CheckinFragment);
    }
}
