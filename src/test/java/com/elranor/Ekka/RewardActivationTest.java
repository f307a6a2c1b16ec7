/*
 * Follows a reward from the list through its detail screen, the activation warning and activation
 * to the countdown timer. Other tests cover an already-claimed item opening the timer straight
 * from the list, the limit on warnings, screens recreated without a reward, and a claim the server
 * refuses. clickRow and start are used by the other Ekka tests, and start passes every intent
 * through a Parcel. RewardDetailActivity.reward_competition is static, and the activation screens
 * depend on it: when it is null they finish on create.
 */
package com.elranor.Ekka;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elranor.*;
import com.elranor.model.Reward_Competition;
import com.elranor.zippyapi.ZippyApi;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RewardActivationTest extends ApiTest {

    /** Clicks the list row of that name; returns the intent it started. */
    static Intent clickRow(MainActivity main, View page, String name) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recyclerview);
        // Every row whose name matches is clicked. If none matches, no activity is started, and a
        // caller's start fails on the null intent.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.txt_reward_name)).getText().toString())) {
                row.performClick();
            }
        }
        return shadowOf(main).getNextStartedActivity();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Checks that the intent targets the expected class before anything is built from it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // As on a device, the intent reaches the screen through a parcel.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinding to position 0 makes createFromParcel read the intent from its start; extras
        // that cannot be parcelled fail here as they would on a device.
        parcel.setDataPosition(0);
        return Robolectric.buildActivity(type, Intent.CREATOR.createFromParcel(parcel)).setup().get();
    }

    /** Uses one activation of the reward for the signed-in user. */
    static void claim(int rewardId) {
        AtomicBoolean claimed = new AtomicBoolean();
        // Success sets the flag; failure rethrows the RetrofitError. waitFor polls until the claim
        // has come back.
        ZippyApi.getInstance().claimReward(rewardId, new retrofit.Callback<Response>() {
            public void success(Response response, Response response2) {
                claimed.set(true);
            }

            public void failure(RetrofitError error) {
                throw error;
            }
        });
        waitFor(claimed::get);
    }

    /** Creates the TimerService the timer screen started, lets the clock run; returns the time shown. */
    private static String countdown(ActivateTimerActivity timer, long seconds) {
        // Drains every service the app has started, building only TimerService intents and
        // skipping the others, so the timer screen has its service to count with.
        for (Intent s; (s = shadowOf(timer.getApplication()).getNextStartedService()) != null; ) {
            if (s.getComponent() != null && s.getComponent().getClassName().equals(TimerService.class.getName())) {
                Robolectric.buildService(TimerService.class, s).create();
            }
        }
        // idleFor moves the main looper's clock forward by that many seconds, so the service's
        // scheduled ticks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return ((TextView) timer.findViewById(R.id.txt_countdown)).getText().toString();
    }

    @Test
    public void rewardIsActivatedAndCountsDownToZero() {
        signIn();
        MainActivity[] main = new MainActivity[1];
        View page = EkkaRewardViewTest.openRewards(main);

        RewardDetailActivity detail = start(RewardDetailActivity.class, clickRow(main[0], page, "Free Small Coffee"));
        detail.findViewById(R.id.activate_reward_button).performClick();
        ActivateRewardActivity activate = start(ActivateRewardActivity.class, shadowOf(detail).getNextStartedActivity());
        // The detail screen finishes as soon as it starts activation, so back does not return to
        // it.
        assertTrue(detail.isFinishing());

        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button dismisses the warning. The info text must then name a period of 5
        // minutes.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(((TextView) activate.findViewById(R.id.txt_reward_info)).getText().toString().contains("5 minutes"));

        activate.findViewById(R.id.txt_activate_now).performClick();
        waitFor(activate::isFinishing);
        ActivateTimerActivity timer = start(ActivateTimerActivity.class, shadowOf(activate).getNextStartedActivity());
        // One second in, the countdown reads 04:59 from five minutes. After 300 more seconds it
        // has stopped at 00:00 and shows the expired message.
        assertEquals("04:59", countdown(timer, 1));
        assertEquals("00:00", countdown(timer, 300));
        assertEquals(timer.getString(R.string.ekka_timer_expired), ((TextView) timer.findViewById(R.id.txt_timer_message)).getText().toString());
    }

    @Test
    public void activatedRewardOpensTimerFromList() {
        signIn();
        // Claiming item 4 first makes Kids Ride Token active, so its row opens the timer directly
        // instead of the detail screen.
        claim(4);
        MainActivity[] main = new MainActivity[1];
        View page = EkkaRewardViewTest.openRewards(main);

        ActivateTimerActivity timer = start(ActivateTimerActivity.class, clickRow(main[0], page, "Kids Ride Token"));
        // 3 minutes (PT3M) less the seconds since the claim.
        assertTrue(countdown(timer, 1).startsWith("02:"));
    }

    private static void reward1WithPeriod15() {
        // Count 0 of total 1 with period PT15M, and no business or tags; the warning title is
        // built from the period, as in "Redeem within 15 minutes".
        RewardDetailActivity.reward_competition = new Gson().fromJson("{\"id\":1,\"type\":\"reward\",\"name\":\"Free Small Coffee\","
                + "\"activations\":{\"count\":0,\"total\":1,\"period\":\"PT15M\"}}", Reward_Competition.class);
    }

    @Test
    public void warningShowsOnTheFirstThreeVisitsAndCancelLeaves() {
        reward1WithPeriod15();
        ActivateRewardActivity first = Robolectric.buildActivity(ActivateRewardActivity.class).setup().get();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Redeem within 15 minutes", ((TextView) warning.findViewById(R.id.alertTitle)).getText().toString());
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(first::isFinishing);

        // Three more visits make four in all, yet only three dialogs were shown, so the warning
        // appears on visits one to three and not on the fourth.
        for (int visit = 2; visit <= 4; visit++) {
            Robolectric.buildActivity(ActivateRewardActivity.class).setup();
        }
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void screensBroughtBackAfterTheProcessWasKilledClose() {
        RewardDetailActivity.reward_competition = null; // a new process has no reward
        // create alone is enough: with no reward set, each activation screen finishes at once
        // instead of failing on the missing data.
        assertTrue(Robolectric.buildActivity(ActivateRewardActivity.class).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(ActivateTimerActivity.class).create().get().isFinishing());
    }

    @Test
    public void refusedClaimToastsTheServersMessageAndStays() {
        signIn();
        // Claiming reward 1 first uses up its single activation, so the next activation is
        // refused.
        claim(1);
        reward1WithPeriod15();
        ActivateRewardActivity activate = Robolectric.buildActivity(ActivateRewardActivity.class).setup().get();
        activate.findViewById(R.id.txt_activate_now).performClick();
        // The refusal comes back asynchronously, so the test polls for a toast; the screen must
        // then stay open.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You have already used this reward", ShadowToast.getTextOfLatestToast());
        assertFalse(activate.isFinishing());
    }
}
