/*
 * Opens the Ekka tab of MainActivity and checks its three pages: Your Ekka, with the ticket status
 * and two links that open WebViewActivity; the rewards page; and the map page. openEkkaTab and
 * selectPage are the helpers the Ekka tests use to reach a page, so they wait on the fragment
 * managers until the requested fragment is in place.
 */
package com.elranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.elranor.Ekka.EkkaMapView;
import com.elranor.Ekka.EkkaRewardView;
import com.elranor.Ekka.NavigationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EkkaTabTest extends ApiTest {

    public static EkkaFragment openEkkaTab(MainActivity main) {
        // ekkaFragments is static and is set back to NONE before each open, so a value left by an
        // earlier test is not carried into this tab.
        NavigationHelper.ekkaFragments = NavigationHelper.EKKA_FRAGMENTS.NONE;
        main.findViewById(R.id.nav_ekka).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof EkkaFragment);
        return (EkkaFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Selects a tab; returns the page's child fragment (null for Your Ekka). */
    public static Fragment selectPage(EkkaFragment ekka, int position) {
        ((TabLayout) ekka.getView().findViewById(R.id.ekka_tabs)).getTabAt(position).select();
        // executePendingTransactions returns true when it ran any, so the wait ends on the first
        // call that finds nothing left to run.
        waitFor(() -> !ekka.getChildFragmentManager().executePendingTransactions());
        // Position 0 leaves no child fragment in the container, which is why the helper can return
        // null.
        return ekka.getChildFragmentManager().findFragmentById(R.id.ekka_container);
    }

    @Test
    public void ekkaTabShowsTicketLinksRewardsAndMap() {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EkkaFragment ekka = openEkkaTab(main);
        View view = ekka.getView();

        // Your Ekka: the demo user has no "ekka" card yet.
        assertEquals(main.getString(R.string.ekka_ticket_none), ((TextView) view.findViewById(R.id.txt_ekka_ticket_number)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.btn_add_ekka_ticket).getVisibility());
        view.findViewById(R.id.btn_ekka_whats_on).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The link arrives as a CharSequence extra named "website" and must equal the string
        // resource.
        assertEquals(main.getString(R.string.what_is_on_url), web.getCharSequenceExtra("website").toString());
        view.findViewById(R.id.btn_ekka_help).performClick();
        assertEquals(main.getString(R.string.how_to_use_ekka_url), shadowOf(main).getNextStartedActivity().getCharSequenceExtra("website").toString());

        assertTrue(selectPage(ekka, 1) instanceof EkkaRewardView);
        // Moving to the rewards page hides the Your Ekka panel, which belongs to the
        // EkkaFragment's own view rather than to the page.
        assertEquals(View.GONE, view.findViewById(R.id.your_ekka_panel).getVisibility());
        assertTrue(selectPage(ekka, 2) instanceof EkkaMapView);
    }
}
