/*
 * Opens settings from Main's menu and checks that each row starts its screen. Logging out then
 * opens Landing with CLEAR_TASK and ends settings with RESULT_OK. Main finishes on that result,
 * and the server refuses the access token taken before logout.
 */
package com.elranor;

import static com.elranor.SignupTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elranor.zippyapi.ZippyApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ApiTest {

    @Test
    public void settingsOpensTheAccountScreensAndLogsOut() throws Exception {
        signIn();
        // The token is captured before logout so that the end of the test can prove the server
        // revoked it, not just that the device dropped it.
        String token = ZippyApi.getInstance().getTokenStore().getAccessToken().accessToken;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        IntentForResult toSettings = shadowOf(main).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings.intent).setup().get();
        // The start also appears in the plain started list; draining it keeps the following next()
        // calls on settings' own starts.
        shadowOf(main).getNextStartedActivity(); // the same start, in the plain list

        settings.findViewById(R.id.settings_edit_account).performClick();
        next(settings, AccountEditActivity.class);
        settings.findViewById(R.id.settings_zippy_cards).performClick();
        next(settings, ZippyCardsActivity.class);
        settings.findViewById(R.id.settings_scan_trouble).performClick();
        next(settings, ScanTroubleActivity.class);
        settings.findViewById(R.id.settings_privacy).performClick();
        // The privacy row opens the web view with the privacy URL from resources in the website
        // extra.
        assertEquals(settings.getString(R.string.privacy_url), next(settings, WebViewActivity.class).getStringExtra("website"));

        settings.findViewById(R.id.settings_logout).performClick();
        assertTrue((next(settings, LandingActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Settings' result is handed to Main by hand, and Main finishes on RESULT_OK.
        shadowOf(main).receiveResult(toSettings.intent, shadowOf(settings).getResultCode(), null);
        assertTrue(main.isFinishing());

        // Logout's server call is asynchronous, so authorization is polled.
        waitFor(() -> !ZippyApi.getInstance().isAuthorized());
        HttpURLConnection ping = (HttpURLConnection) new URL(api.url() + "/security/ping").openConnection();
        ping.setRequestProperty("Authorization", "Bearer " + token);
        // The ping returns 401 for the old bearer token, showing the token was revoked on the
        // server.
        assertEquals(401, ping.getResponseCode());
    }
}
