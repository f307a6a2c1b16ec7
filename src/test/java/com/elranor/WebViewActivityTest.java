/*
 * Checks that WebViewActivity shows the title and website it was started with, as its action bar
 * title and loaded URL. The intent can come from the landing screen's terms link or be built by
 * hand with SpannedString extras.
 */
package com.elranor;

import static com.elranor.SignupTest.next;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.SpannedString;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Builds and sets up the activity for the intent. It then joins two values with one space: the
     * action bar title and the URL that Robolectric's shadow WebView loaded last.
     */
    private static String shown(Intent intent) {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        return web.getSupportActionBar().getTitle() + " " + shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void termsLinkOpensItsPageAndCharSequenceExtrasWorkToo() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.terms_link).performClick();
        assertEquals(landing.getString(R.string.terms_of_service) + " " + landing.getString(R.string.terms_url),
                shown(next(landing, WebViewActivity.class)));
        // NavigationHelper hands the texts over as CharSequence (Resources.getText).
        assertEquals("Privacy https://cdn.example/p.html", shown(new Intent(landing, WebViewActivity.class)
                .putExtra("website", new SpannedString("https://cdn.example/p.html"))
                .putExtra("title", new SpannedString("Privacy"))));
    }
}
