/*
 * Checks start-up without signIn. MainActivity hands a signed-out user to LandingActivity and
 * finishes. With the Play services package removed, it shows an error dialog instead of its main
 * layout.
 */
package com.elranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void signedOutUserIsSentFromMainToLanding() {
        // This class does not extend ApiTest, so no user is stored and no API endpoint is set.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, landing.findViewById(R.id.facebook_login_button).getVisibility());
        // The terms link shows the terms_of_service string.
        assertEquals(landing.getString(R.string.terms_of_service), ((TextView) landing.findViewById(R.id.terms_link)).getText().toString());
    }

    @Test
    public void withoutPlayServicesMainShowsTheErrorAndStops() {
        // Removing the package makes Play services unavailable to MainActivity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.google.android.gms");
        // Only create is run, and both the dialog and the missing bottom navigation are visible
        // after it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A null bottom navigation shows that the main layout was not inflated.
        assertNull(main.findViewById(R.id.bottom_navigation));
    }
}
