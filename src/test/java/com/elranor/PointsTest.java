/*
 * Exercises MainActivity's points tab. It covers the business rows of a signed-in user, business
 * details with referral scanning, linking a typed card, pull-to-refresh, and link answers that
 * arrive after the tab was left. pointsTab builds Main, switches tab and idles the main looper so
 * the tab's views exist before they are looked up. linkTyped starts the link flow, takes the
 * typed-entry path through ZippyCardsTest.scan with null, and submits the code in the input
 * dialog. Because the fake API answers asynchronously, results are awaited with waitFor.
 */
package com.elranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PointsTest extends ApiTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static MainActivity pointsTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_points).performClick();
        // Without this idle, work posted by the tab switch has not run, and lookups such as
        // recyclerview or empty_layout could find nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void pointsRowOpensTheBusinessWhereAScannedFriendIsReferred() throws Exception {
        ZippyCardsTest.addFriend(api);
        signIn();
        BackgroundSyncTest.tenMinutesPass();
        MainActivity main = pointsTab();
        RecyclerView list = main.findViewById(R.id.recyclerview);
        // Both counts are needed: the adapter can report two items before layout has created both
        // row views, and getChildAt reads views.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        // Row index 1 is the second business, whose row shows 80 points.
        assertEquals("Riverside Coffee", ((TextView) list.getChildAt(1).findViewById(R.id.subtitle)).getText().toString());
        assertEquals("80", ((TextView) list.getChildAt(1).findViewById(R.id.points)).getText().toString());

        // Riverside Coffee's config allows no referrals: its screen shows the code but no refer button.
        list.getChildAt(1).performClick();
        // The detail screen is built from the intent that the row click started.
        BusinessDetailActivity riverside = Robolectric.buildActivity(BusinessDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, riverside.findViewById(R.id.referral_code).getVisibility());
        assertEquals(View.GONE, riverside.findViewById(R.id.btn_refer).getVisibility());

        list.getChildAt(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The row passes the business id as an int extra. The -1 default would mean the extra is
        // missing.
        assertEquals(1, open.getIntExtra("business_id", -1));
        BusinessDetailActivity detail = Robolectric.buildActivity(BusinessDetailActivity.class, open).setup().get();
        assertEquals("Corner Bakery", text(detail, R.id.business_name));
        assertEquals("1200 points", text(detail, R.id.points));

        detail.findViewById(R.id.btn_refer).performClick();
        Intent scanner = shadowOf(detail).getNextStartedActivity();
        // For a business that allows referrals, the refer button starts the scanner screen.
        assertEquals(UserShareScanActivity.class.getName(), scanner.getComponent().getClassName());
        UserShareScanActivity scan = Robolectric.buildActivity(UserShareScanActivity.class, scanner).setup().get();
        // No camera runs under Robolectric. The callback the scanner registered on its barcode
        // view is read by reflection and called directly with a synthetic QR result.
        BarcodeCallback camera = ReflectionHelpers.getField(((CompoundBarcodeView) scan.findViewById(R.id.barcode_scanner)).getBarcodeView(), "callback");
        camera.barcodeResult(new BarcodeResult(new Result("ZIP.AC/01U0001002", null, null, BarcodeFormat.QR_CODE), null));
        // The scanner returns the URI of business 1, the same id that the detail screen was opened
        // with.
        assertEquals("</business/1>", shadowOf(scan).getResultIntent().getStringExtra(UserShareScanActivity.EXTRA_BUSINESS_URI));
        // The scanner's result is handed back to the detail screen by hand, standing in for the
        // system delivering onActivityResult.
        shadowOf(detail).receiveResult(scanner, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // The balance rises from 1200 to 1300 once the referral is recorded. It is polled because
        // the server call is asynchronous.
        waitFor(() -> text(detail, R.id.points).equals("1300 points"));
        assertEquals(detail.getString(R.string.refer_friend_done), ShadowToast.getTextOfLatestToast());
    }

    private static void linkTyped(MainActivity main, String code) {
        main.findViewById(R.id.link_card).performClick();
        ZippyCardsTest.scan(main, null);
        ZippyCardsTest.dialog().getInputEditText().setText(code);
        ZippyCardsTest.dialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void emptyListLinksATypedCardAndAPullRefreshes() {
        signIn();
        ZippyApp.resetRefreshTimer();
        MainActivity main = pointsTab();
        // With no linked cards the tab shows its empty layout instead of rows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_layout).getVisibility());

        linkTyped(main, "02free0002");
        RecyclerView list = main.findViewById(R.id.recyclerview);
        waitFor(() -> list.getChildCount() == 2);
        // The toast shows the code upper-cased: the typed 02free0002 is reported as 02FREE0002.
        assertEquals("Card 02FREE0002 linked.", ShadowToast.getTextOfLatestToast());
        assertEquals("330", ((TextView) list.getChildAt(1).findViewById(R.id.points)).getText().toString());
        // The link button is hidden once the list has rows.
        assertEquals(View.GONE, main.findViewById(R.id.link_card).getVisibility());

        SwipeRefreshLayout pull = main.findViewById(R.id.activity_main_swipe_refresh_layout);
        // Every event reuses one timestamp for both down and event time.
        long t = SystemClock.uptimeMillis();
        // The drag presses at y=10, moves to 300 and then 900, and releases at 900, all at x=100.
        // That is long enough for the layout to start refreshing on release, as checked next.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 900}, {MotionEvent.ACTION_UP, 900}}) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
        assertTrue(pull.isRefreshing());
        // Robolectric draws no frames, so the spinner's animation is ended by hand.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(pull, "mCircleView"), "onAnimationEnd");
        // The manual refresh is reported to the tracker with the event label Manual, carried in
        // the &el field.
        assertTrue(ZippyApp.getTracker().getSentHits().stream().anyMatch(h -> "Manual".equals(h.get("&el"))));
        // Refreshing ends once the refresh request completes.
        waitFor(() -> !pull.isRefreshing());
    }

    /** The tab changes before the link's answer is handled. */
    private static void leaveForCardsTab(MainActivity main) {
        main.findViewById(R.id.nav_cards).performClick();
        // Running the pending transaction now makes the tab change happen before the link's
        // asynchronous answer is handled, which is the case under test.
        main.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void linksAnsweredAfterTheUserLeftTheTabEndQuietly() {
        signIn();
        MainActivity main = pointsTab();
        linkTyped(main, "02nope0001");
        // The input dialog is kept so the test can later check that the failed answer opened no
        // new dialog.
        Object input = ShadowDialog.getLatestDialog();
        leaveForCardsTab(main);
        // Even after the tab is gone, the failure is still reported to the tracker.
        waitFor(() -> ZippyApp.getTracker().getSentHits().toString().contains("Error linking card: 02nope0001"));
        // The same dialog object is still the latest, so no error dialog was shown for the tab
        // that was left.
        assertSame(input, ShadowDialog.getLatestDialog());

        main.findViewById(R.id.nav_points).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        linkTyped(main, "02free0002");
        leaveForCardsTab(main);
        // A successful link answered after leaving still shows its toast.
        waitFor(() -> "Card 02FREE0002 linked.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
